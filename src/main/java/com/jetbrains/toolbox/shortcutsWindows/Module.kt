/*
 * Declares Koin bindings for Windows shortcuts, and every binding sits behind an OS check, so both
 * modules stay empty on other systems. The refresher and the uninstall handler share one
 * Win32Shortcuts singleton.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val shortcutsWindowsSerializersModule = module {
  if (OS.isWindows) {
    factory { WindowsShortcutExtensionRegistrar() } bind ExtensionRegistrar::class
  }
}

val shortcutsWindowsModule = module {
  includes(shortcutsWindowsSerializersModule)
  if (OS.isWindows) {
    // The named qualifier lets the refresher fetch this relative subdirectory path apart from any
    // other Path singletons.
    single<Path>(named("shortcutCommonSubdir")) {
      "JetBrains Toolbox".toPath()
    }
    single<Win32Shortcuts> { Win32ShortcutsImpl }
    // Receives createStartMenuShortcuts as a state mapped from the settings rather than as a
    // snapshot, and is also bound as a ToolRefreshHandler.
    single {
      ShortcutsRefresher(
        shortcutCommonSubdir = get<Path>(named("shortcutCommonSubdir")),
        win32Shortcuts = get(),
        toolManagerProvider = get<ToolManagerProvider>(),
        createStartMenuShortcuts = get<SettingsManager>().settings.mapState { it.tools.createStartMenuShortcuts },
        fileSystem = get()
      )
    } bind ToolRefreshHandler::class
    single {
      ShortcutsUninstallHandler(win32Shortcuts = get())
    } bind ToolUninstallHandler::class
  }
}
