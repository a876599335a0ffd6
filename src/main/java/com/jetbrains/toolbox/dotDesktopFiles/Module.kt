/*
 * Koin modules that wire up Linux .desktop file support: an extension registrar, shell-backed
 * cache-update callbacks, an accessor, and the refresh, uninstall and naming handlers built on
 * them. Every binding is registered only when OS.isLinux is true, so on other systems these
 * modules declare nothing. Named qualifiers keep the two Path singletons and the function-typed
 * singletons apart, because Koin looks them up by type plus qualifier.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import okio.FileSystem
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val dotDesktopFilesSerializersModule = module {
    if (OS.isLinux) {
        // Declared as a factory, so each lookup builds a new registrar.
        factory { DotDesktopFileExtensionRegistrar() } bind ExtensionRegistrar::class
    }
}

val dotDesktopAccessorModule = module {
    if (OS.isLinux) {
        // The ShellEnvironment is resolved once, when this singleton is created, and captured by
        // the returned lambda.
        single<() -> Unit>(named("updateIconCache")) {
            val shellEnvironment: ShellEnvironment = get()
            return@single {
                shellEnvironment.updateIconCache()
            }
        }
        single<(Path) -> Unit>(named("updateMimeTypesCacheDb")) {
            val shellEnvironment: ShellEnvironment = get()
            return@single { mimeTypesDir: Path ->
                shellEnvironment.updateMimeTypesCacheDb(mimeTypesDir)
            }
        }
        // The accessor receives only the mime-types callback, not the icon-cache one.
        single<DotDesktopAccessor> {
            DotDesktopAccessorImpl(
                get<FileSystem>(),
                get<(Path) -> Unit>(named("updateMimeTypesCacheDb")),
            )
        }
    }
}

val dotDesktopFilesModule = module {
    // Loading this module pulls in the other two, so their callbacks and accessor can be resolved
    // below.
    includes(
        dotDesktopFilesSerializersModule,
        dotDesktopAccessorModule,
    )

    if (OS.isLinux) {
        // Both paths are plain Path singletons, so every get<Path> here must name its qualifier.
        single(named("dotDesktopFileCommonPath")) { StandardPaths.applicationsLocationFile }
        single(named("dotDesktopIconsCachePath")) { get<WellKnownPaths>().toolboxDataLocation.resolve("dotDesktopIcons") }
        // The bind adds ToolRefreshHandler as a second type for this one instance.
        single {
            DotDesktopFileRefresher(
                get<AvailableToolProvider>().state,
                get<DotDesktopAccessor>(),
                get<ImageManager>(),
                get<LocalToolScanner>(),
                get<Path>(named("dotDesktopFileCommonPath")),
                get<Path>(named("dotDesktopIconsCachePath")),
                get<FileSystem>()
            )
        } bind ToolRefreshHandler::class
        single {
            DotDesktopFileUninstallHandler(
                get<Path>(named("dotDesktopFileCommonPath")),
                get<Path>(named("dotDesktopIconsCachePath")),
                get<FileSystem>(),
                get<() -> Unit>(named("updateIconCache")),
                get<(Path) -> Unit>(named("updateMimeTypesCacheDb")),
            )
        } bind ToolUninstallHandler::class
        single { DotDesktopFileNameGenerator(get<AvailableToolProvider>().state) } bind ToolConfigurator::class
    }
}
