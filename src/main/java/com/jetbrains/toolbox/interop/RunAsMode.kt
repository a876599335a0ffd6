package com.jetbrains.toolbox.interop

/**
 * How should the process run?
 */
enum class RunAsMode {
  /**
   * Run the process as the regular user.
   */
  RunAsUser,

  /**
   * Run the process with elevated privileges.
   */
  RunAsAdministrator
}
