/*
 * Defines the serializable outcomes of an uninstall or an uninstall check, and turns each one into
 * a message for the user. Each case has a fixed English toString for diagnostics.
 * toLocalizableString picks a translatable text and inserts the tool name only for Running.
 * localize chains that result to a given I18n instance.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.Pid
import kotlinx.serialization.Serializable

@Serializable
sealed interface UninstallResult {

    @Serializable
    data object Success : UninstallResult {
        override fun toString() = "Success"
    }

    @Serializable
    data class Running(val pid: Pid) : UninstallResult {
        override fun toString() = "Running"
    }

    @Serializable
    data class Blocked(val by: String) : UninstallResult {
        override fun toString() = "Blocked by $by"
    }

    @Serializable
    data object NotSupported : UninstallResult {
        override fun toString() = "Uninstaller does not support this tool"
    }

    @Serializable
    data object UninstallerUnavailable : UninstallResult {
        override fun toString() = "Uninstaller is unavailable"
    }

    @Serializable
    data object UninstallerStarted : UninstallResult {
        override fun toString() = "Uninstaller started"
    }

    @Serializable
    data object DirectoryIsNotWritable : UninstallResult {
        override fun toString() = "Tool directory is not writable"
    }

    @Serializable
    data class UninstallerProcessFailure(private val reason: String) : UninstallResult {
        override fun toString() = "Uninstaller process failure: $reason"
    }

    @Serializable
    data class UnknownFailure(val reason: String) : UninstallResult {
        override fun toString() = "Failed to uninstall: $reason"
    }
}

/**
 * The when has no else branch, so adding a case to UninstallResult breaks compilation here until
 * that case gets a message. Blocked's by and UninstallerProcessFailure's reason are not shown to
 * the user. Only UnknownFailure shows its reason, passed through notr untranslated.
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
 * Builds the localizable string first and then renders it with the given I18n, so the tool name is
 * substituted exactly as in toLocalizableString.
 */
fun UninstallResult.localize(toolName: String, i18n: I18n): String = toLocalizableString(toolName).localize(i18n)
