/*
 * Registers the Windows registration components with Koin, and only when the running OS is
 * Windows. The public module includes the private one, so loading it also brings in the extension
 * registrar. The configurator, uninstall handler and installed-app scanner are singletons. The
 * configurator and uninstall handler get the scanner through its WindowsInstalledAppScanner
 * binding.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

private val registrationWindowsSerializersModule = module {
  if (OS.isWindows) {
    // A factory makes a new registrar on every request.
    factory {
      WindowsRegistrationExtensionRegistrar()
    } bind ExtensionRegistrar::class
  }
}

val registrationWindowsModule = module {
  includes(registrationWindowsSerializersModule)

  if (OS.isWindows) {
    // The configurator receives the provider's state, not the provider itself.
    single { WindowsRegistrationConfigurator(get<Win32Registry>(), get<WindowsInstalledAppScanner>(), get<AvailableToolProvider>().state, get<Clock>(), get<FileSystem>()) } bind ToolConfigurator::class
    single { WindowsRegistrationUninstallHandler(get<Win32Registry>(), get<ProcessRunner>(), get<WindowsInstalledAppScanner>(), get<FileSystem>()) } bind ToolUninstallHandler::class
    // Binding both interfaces lets one scanner instance answer both lookups.
    single { WindowsInstalledAppScannerImpl(get<Win32Registry>()) } binds arrayOf(LocalToolPathProvider::class, WindowsInstalledAppScanner::class)
  }
}
