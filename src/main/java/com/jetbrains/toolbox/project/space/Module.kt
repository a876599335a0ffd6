/*
 * Registers Koin singletons for Space favorite projects: a scanner built on the Space account
 * provider, and a detector that uses that scanner plus refresh, download and coroutine-scope
 * dependencies.
 */
package com.jetbrains.toolbox.project.space

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.bind
import org.koin.dsl.module

val projectSpaceModule = module {
    single { SpaceFavoriteProjectScanner(get<SpaceAccountProvider>()) }
    single {
        // Also bound as ProjectDetector, so lookups of that interface get this same single
        // instance.
        SpaceFavoriteProjectDetector(
            get<SpaceFavoriteProjectScanner>(),
            get<SpaceAccountProvider>(),
            get<ProjectRefreshTrigger>(),
            get<DownloadManager>(),
            get<CoroutineScope>()
        )
    } bind ProjectDetector::class
}
