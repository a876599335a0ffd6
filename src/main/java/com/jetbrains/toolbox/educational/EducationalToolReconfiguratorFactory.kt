/*
 * Builds a new EducationalToolReconfigurator for each course request, handing it the factory's
 * three shared services, so every reconfigurator starts with its own NotStarted progress.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher

public class EducationalToolReconfiguratorFactory(
    private val jetBrainsAcademyPluginInstaller: JetBrainsAcademyPluginInstaller,
    private val processLauncher: ProcessLauncher,
    private val toolUninstaller: ToolUninstaller,
) {
    public fun createToolReconfigurator(openCourseRequest: OpenCourseRequest): EducationalToolReconfigurator {
        return EducationalToolReconfigurator(
            jetBrainsAcademyPluginInstaller,
            processLauncher,
            toolUninstaller,
            openCourseRequest,
        )
    }
}
