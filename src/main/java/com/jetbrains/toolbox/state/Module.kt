package com.jetbrains.toolbox.state

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.dsl.module

val sharedStateModule = module {
  // single keeps one shared SharedStateProvider per Koin context, given state.json in the Toolbox
  // data location; it is created when the app starts, so the file is written from then on.
  single(createdAtStart = true) {
    SharedStateProvider(get<ToolManager>(), get<AvailableToolProvider>(), get<SettingsManager>(), get<FileSystem>(), get<CoroutineScope>(), get<WellKnownPaths>().toolboxDataLocation.resolve("state.json"), get(named("channelSerializers")))
  }
}
