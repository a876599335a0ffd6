/*
 * Registers Koin singletons for disk-usage tracking: a leftover IDE directory provider built from
 * tool state, the tool manager, file system, settings, clock and well-known paths, and a
 * disk-usage manager that depends on that provider. Koin builds each singleton once, on first
 * request, and resolves its get() calls at that point.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.dsl.module

val diskUsageModule = module {
    single<LeftoverIDEDirectoryProvider> {
        LeftoverIDEDirectoryProviderImpl(
            availableToolsProvider = get<AvailableToolProvider>().state,
            toolManager = get<ToolManager>(),
            fileSystem = get(),
            settings = get<SettingsManager>().settings,
            clock = get(),
            wellKnownPaths = get()
        )
    }
    single<DiskUsageManager> {
        DiskUsageManagerImpl(
            cacheManager = get<CacheManagerFactory>().create(
                key = "disk_usage.json",
                serializer = DiskUsage.serializer(),
                defaultValue = DiskUsage()
            ),
            fileSystem = get(),
            downloadManager = get(),
            leftoverIDEDirectoryProvider = get(),
            toolManager = get(),
            coroutineScope = get(),
        )
    }
}
