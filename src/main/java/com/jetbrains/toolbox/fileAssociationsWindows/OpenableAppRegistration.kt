package com.jetbrains.toolbox.fileAssociationsWindows

/**
 * How completely an app's open command is registered.
 */
enum class OpenableAppRegistration {
  NOT_REGISTERED_AT_ALL,
  PARTIAL,
  FULL,
}
