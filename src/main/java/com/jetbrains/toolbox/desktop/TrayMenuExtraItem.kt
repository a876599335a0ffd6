package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * An action that a part of the app adds to the tray icon's menu; it shows only while [available].
 */
interface TrayMenuExtraItem {
    val name: LocalizableString
    val available: Boolean

    fun execute()
}
