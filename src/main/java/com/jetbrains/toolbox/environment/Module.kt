package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.dsl.bind
import org.koin.dsl.module

/** A descriptor with every default: everything is allowed and no extra paths are scanned. */
val dummyEnvironmentDescriptorModule = module {
    single<EnvironmentDescriptorProvider> { DummyEnvironmentDescriptorProvider() }
    single<EnvironmentDescriptorManager> { EnvironmentDescriptorManagerImpl(get()) }
}

/**
 * The descriptor read from environment.json in the system data location, reloaded when the file
 * changes; it filters the feed and adds tool locations to scan.
 */
val environmentDescriptorModule = module {
    single {
        EnvironmentDescriptorSource(get<WellKnownPaths>().toolboxSystemDataLocation.resolve("environment.json"), get())
            .also { source -> get<CoroutineScope>().launch { source.watchEnvironmentFileForChanges(get<FileSystemWatcher>()) } }
    }
    single<EnvironmentDescriptorProvider> { EnvironmentDescriptorProviderImpl(get()) }
    single<EnvironmentDescriptorManager> { EnvironmentDescriptorManagerImpl(get()) }
    single { EnvironmentFeedFilterProvider(get()) } bind FeedFilterProvider::class
    single { EnvironmentToolPathProvider(get()) } bind LocalToolPathProvider::class
}
