/*
 * Defines one shared WindowID instance constructed with the name "Widget".
 */
package com.jetbrains.toolbox.ui.window

object TrayWidgetID : WindowID("Widget")
