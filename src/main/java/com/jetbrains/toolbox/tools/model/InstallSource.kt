package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Constants are serialized by name, so renaming one breaks reading stored values.
 */
@Serializable
enum class InstallSource {
  /**
   * Default value when an installation is persisted for the first time.
   */
  @Suppress("unused")
  Unknown,

  /**
   * Installed manually by the user.
   */
  InstalledByUser,

  /**
   * Installed by Toolbox automatically.
   */
  InstalledAutomatically,

  /**
   * Migrated a previous installation from an older version of Toolbox.
   */
  Migrated,

  /**
   * When Toolbox autodetected an unknown installation.
   */
  Detected
}
