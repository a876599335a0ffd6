package com.jetbrains.toolbox.desktop

/**
 * One entry of the tray icon's menu.
 */
class ContextMenuItem(val text: String, val action: () -> Unit)
