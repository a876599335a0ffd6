package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.settings.SettingsStorage
import okio.FileSystem
import okio.Path

/**
 * What the start needs before the Koin container exists: where the settings are and the file
 * system to read them from.
 */
class ToolboxApplicationBootstrapDependencies(
  val pathToSettings: Path,
  val fileSystem: FileSystem,
)

val defaultBootstrapDependencies: ToolboxApplicationBootstrapDependencies
  get() = ToolboxApplicationBootstrapDependencies(
    pathToSettings = StandardPaths.toolboxDataLocation.resolve(SettingsStorage.FILE_NAME),
    fileSystem = FileSystem.SYSTEM,
  )
