package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.resharper.hive.HiveManager
import com.jetbrains.toolbox.resharper.hive.HiveManagerImpl
import com.jetbrains.toolbox.resharper.hive.HiveStorage
import com.jetbrains.toolbox.resharper.vs.CompositeVisualStudioDetector
import com.jetbrains.toolbox.resharper.vs.VisualStudio2015MinusDetector
import com.jetbrains.toolbox.resharper.vs.VisualStudio2017PlusDetector
import com.jetbrains.toolbox.resharper.vs.VisualStudio2017PlusEnumerator
import com.jetbrains.toolbox.resharper.vs.VisualStudio2017PlusEnumeratorImpl
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * The .NET tools that install into Visual Studio (Windows only); elsewhere only their extension's
 * serializer is registered, so that channel files that hold one still load.
 */
val resharperModule = module {
    // A factory, so each lookup builds a new registrar.
    factory { ReSharperExtensionRegistrar() } bind ExtensionRegistrar::class

    // The check runs once, when the module is built. On other systems the container has no
    // definition for these types, and asking for one fails.
    if (OS.isWindows) {
        // One settings storage instance answers lookups for both ActiveBuildStorage and
        // HiveStorage.
        single { ReSharperSettingsStorage() } binds arrayOf(ActiveBuildStorage::class, HiveStorage::class)
        single<DotNetToolExecutableNameResolver> { DotNetToolExecutableNameResolverImpl(get()) }
        single<DotNetToolDetector> { DotNetToolDetectorImpl(get(), get()) }
        single<InstalledReSharperToolsProvider> { InstalledReSharperToolsProviderImpl(get()) }
        single<HiveManager> { HiveManagerImpl(get(), get()) }
        single<ReSharperInstaller> { ReSharperInstallerImpl(get(), get(), get()) }
        single<VisualStudio2017PlusEnumerator> { VisualStudio2017PlusEnumeratorImpl() }
        single<VisualStudioDetector> {
            // The list puts the detector for 2015 and older first.
            CompositeVisualStudioDetector(listOf(VisualStudio2015MinusDetector(get(), get()), VisualStudio2017PlusDetector(get(), get())))
        }
        // Besides its own class, the handler is also registered under ToolRefreshHandler, as the
        // installer and uninstall handler below are under their interfaces.
        single { ReSharperRefreshHandler(get(), get(), get()) } bind ToolRefreshHandler::class
        single { ReSharperToolInstaller(get()) } bind ToolInstaller::class
        single { ReSharperToolUninstallHandler(get()) } bind ToolUninstallHandler::class
    }
}
