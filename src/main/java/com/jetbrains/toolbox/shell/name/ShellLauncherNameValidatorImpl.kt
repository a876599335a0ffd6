/*
 * Checks that a whole launcher name is 1 to 140 letters, digits or hyphens, with an optional .cmd
 * suffix allowed on Windows.
 */
package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.common.platform.OS

class ShellLauncherNameValidatorImpl(os: OS.Type = OS.type): ShellLauncherNameValidator {
  private val extension = if (os == OS.Type.Windows) "(\\.cmd)?" else ""
  private val allowedFilenameCharsRegexp = Regex("[\\p{L}\\d\\-]{1,140}$extension|")

  override fun isValidName(filename: String) = filename.matches(allowedFilenameCharsRegexp)
}
