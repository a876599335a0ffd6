package com.jetbrains.toolbox.tools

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
        /**
         * The text omits the pid; read `pid` directly when it is needed.
         */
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
