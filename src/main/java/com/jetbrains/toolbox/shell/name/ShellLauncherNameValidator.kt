package com.jetbrains.toolbox.shell.name

/**
 * Validates if a shell launcher name can be used
 */
interface ShellLauncherNameValidator {
    /**
     * Returns true if filename may be used as a shell launcher name.
     */
    fun isValidName(filename: String): Boolean
}
