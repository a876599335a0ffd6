package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl

/**
 * The when has no else branch, so every UninstallResult must be matched here. toolName is used
 * only for Running. UnknownFailure passes its reason through notr instead of a trl key.
 */
fun UninstallResult.toLocalizableString(toolName: String): LocalizableString = when (this) {
    is UninstallResult.Blocked -> trl("Tool files are in use")
    UninstallResult.DirectoryIsNotWritable -> trl("The specified directory is not writable")
    is UninstallResult.Running -> trl(
        "{{toolName}} is running",
        "toolName" to toolName
    )
    UninstallResult.NotSupported -> trl("Unsupported")
    is UninstallResult.UninstallerProcessFailure -> trl("Uninstaller failed")
    UninstallResult.UninstallerStarted -> trl("Uninstaller started")
    UninstallResult.UninstallerUnavailable -> trl("Uninstaller unavailable")
    UninstallResult.Success -> trl("")
    is UninstallResult.UnknownFailure -> notr(reason)
}

/**
 * Shortcut that builds the localizable string and resolves it with i18n in one step.
 */
fun UninstallResult.localize(toolName: String, i18n: I18n): String = toLocalizableString(toolName).localize(i18n)
