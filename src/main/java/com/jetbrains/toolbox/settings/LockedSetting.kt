package com.jetbrains.toolbox.settings

/**
 * A setting that an organisation's policy fixes, so that the user can't change it.
 */
enum class LockedSetting { InstallUpdatesAutomatically, SendStatistics }
