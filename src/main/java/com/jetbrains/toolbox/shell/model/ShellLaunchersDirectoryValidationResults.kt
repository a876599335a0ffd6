package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Represents the result of validating a directory where shell launchers are expected to reside.
 *
 * It holds information about whether the directory is valid, or contains error information.
 */
sealed class ShellLaunchersDirectoryValidationResults {

    /**
     * Indicates that the directory is valid.
     */
    data object Valid : ShellLaunchersDirectoryValidationResults()


    /**
     * Represents an error occurred during directory validation.
     *
     * Contains a [message] for the error and an [isBlocking] flag to indicate that
     * the issue is blocking the launchers installation.
     *
     * @property message The error message.
     * @property verboseMessage The detailed error message.
     * @property isBlocking Indicates if the error is blocking. Defaults to true.
     */
    sealed class Error(
        val message: LocalizableString,
        val verboseMessage: LocalizableString,
        val isBlocking: Boolean = true,
    ) : ShellLaunchersDirectoryValidationResults()

    /**
     * Indicates that the directory does not exist.
     */
    data object NotExists : Error(
        message = trl("The specified directory does not exist"),
        verboseMessage = trl("The specified shell scripts location does not exist"),
    )

    /**
     * Indicates that the specified path is not a directory.
     */
    data object NotDirectory : Error(
        message = trl("The specified path is not a directory"),
        verboseMessage = trl("The specified shell scripts location is not a directory"),
    )

    /**
     * Indicates that the specified directory is not writable.
     */
    data object NotWritable : Error(
        message = trl("The specified directory is not writable"),
        verboseMessage = trl("The specified shell scripts location is not writable"),
    )

    /**
     * Indicates that the specified directory is not in the system's PATH.
     */
    data object NotInPath : Error(
        message = trl("Cannot find the specified directory in the system PATH"),
        verboseMessage = trl("Cannot find the specified shell scripts location in the system PATH"),
        isBlocking = false,
    )
}
