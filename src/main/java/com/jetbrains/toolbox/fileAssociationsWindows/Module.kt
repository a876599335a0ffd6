/*
 * Koin definitions that wire the Windows file-association components into the toolbox's refresh,
 * uninstall and configuration hooks. Every definition sits behind OS.isWindows, so on other
 * platforms both modules are empty and nothing is bound.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Shell32
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.koin.dsl.bind
import org.koin.dsl.module

private val fileAssociationsWindowsSerializersModule = module {
  if (OS.isWindows) {
    // factory builds a new registrar on each lookup, unlike the single definitions below, and bind
    // also exposes it as ExtensionRegistrar.
    factory {
      WindowsProgIdExtensionRegistrar()
    }.bind<ExtensionRegistrar>()
  }
}

val fileAssociationsWindowsModule = module {
  includes(fileAssociationsWindowsSerializersModule)

  if (OS.isWindows) {
    single<WindowsAssociations> {
      // The two get() calls are resolved by parameter type from other modules, while the Shell32
      // binding is passed in directly.
      WindowsAssociationsImpl(get(), Win32Shell32.INSTANCE, get())
    }

    single {
      WindowsAssociationsRefreshHandler(get(), get<SettingsManager>().settings)
    }.bind<ToolRefreshHandler>()

    single {
      WindowsAssociationsUninstallHandler(get())
    }.bind<ToolUninstallHandler>()

    single {
      WindowsProgIdGenerator()
    }.bind<ToolConfigurator>()
  }
}
