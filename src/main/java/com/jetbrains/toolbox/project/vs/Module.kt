/*
 * Builds a Koin module for Visual Studio project support. On Windows it registers two singletons:
 * a VisualStudioProjectDetector exposed as a ProjectDetector, and a RiderLaunchMethodUpdater
 * exposed as a ProjectModelUpdater. On other systems the module is empty.
 */
package com.jetbrains.toolbox.project.vs

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectModelUpdater
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The OS check runs once, when this top-level module value is initialized, not each time a
 * dependency is resolved.
 */
val projectVisualStudioModule: Module = module {
    // Visual Studio projects are only detected on Windows
    if (OS.isWindows) {
        single {
            // The container supplies each constructor argument by its type, so each of these types
            // must also be registered elsewhere.
            VisualStudioProjectDetector(
                get<VisualStudioDetector>(),
                get<OS.Type>(),
                get<Win32Registry>(),
                get<FileSystem>(),
                get<WellKnownPaths>(),
                get<Clock>(),
                get<ProjectRefreshTrigger>(),
                get<CoroutineScope>()
            )
        } bind ProjectDetector::class
        // Only the state of AvailableToolProvider is passed in, not the provider itself.
        single {
            RiderLaunchMethodUpdater(
                get<ToolManager>(),
                get<AvailableToolProvider>().state,
                get<SettingsManager>(),
                get<CoroutineScope>()
            )
        } bind ProjectModelUpdater::class
    }
}
