/*
 * Registers the project subsystem with Koin. Each updater singleton is also bound as
 * ProjectModelUpdater, and the local launcher as ProjectLauncher, so ProjectManagerImpl picks them
 * up through getAll. The "local" qualifier adds a view of the manager without RemoteProject
 * entries.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.project.space.projectSpaceModule

import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val projectModule = module {
    // Space favourites are detected like the other projects.
    includes(projectSpaceModule)

    // The bind adds this singleton to getAll<ProjectModelUpdater>(), which is how
    // ProjectManagerImpl receives it; without the bind the manager would never run it.
    single<ProjectExistenceCheckUpdater> {
        ProjectExistenceCheckUpdater(
            fileSystem = get(),
            coroutineScope = get()
        )
    } bind ProjectModelUpdater::class

    single<VcsRootModelUpdater> {
        VcsRootModelUpdater(
            fileSystem = get(),
            coroutineScope = get()
        )
    } bind ProjectModelUpdater::class

    single<InstalledToolLaunchMethodUpdater> {
        InstalledToolLaunchMethodUpdater(
            toolManager = get(),
            availableTools = get<AvailableToolProvider>().state,
            settingsManager = get(),
            coroutineScope = get()
        )
    } bind ProjectModelUpdater::class

    single<AvailableToolLaunchMethodUpdater> {
        AvailableToolLaunchMethodUpdater(
            externalStateFlow = get<AvailableToolProvider>().state,
            coroutineScope = get()
        )
    } bind ProjectModelUpdater::class

    single<CustomLaunchMethodUpdater> {
        CustomLaunchMethodUpdater(
            settingsManager = get(),
            coroutineScope = get()
        )
    } bind ProjectModelUpdater::class

    single<ProjectRefreshTrigger> {
        ProjectRefreshTriggerImpl()
    }

    single<ProjectManager> {
        // getAll gathers every matching definition from all loaded modules, including
        // projectSpaceModule, and yields an empty list when none exist.
        ProjectManagerImpl(
            detectors = getAll(),
            projectModelUpdaters = getAll(),
            projectLaunchers = getAll(),
            refreshTrigger = get()
        )
    }

    single<LocalProjectLauncher> {
        LocalProjectLauncher(
            toolLaunchManager = get(),
            toolManager = get(),
            availableToolFlow = get<AvailableToolProvider>().state,
            fileSystem = get()
        )
    } bind ProjectLauncher::class

    // Consumers must ask for named("local") to get this filtered view; an unqualified get returns
    // the full ProjectManager.
    single(named("local")) {
        get<ProjectManager>().filteredBy { it !is RemoteProject }
    }

    single<ProjectLogCollector>(named("local")) { DummyProjectLogCollector }
}
