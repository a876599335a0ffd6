/*
 * Builds IDE tool model objects for other tests and makes a ToolManager from a dynamic proxy.
 * ideInstance and ideBuild fill every required field with fixed values, so a test passes only the
 * parts it checks. toolManager sends every interface call to one lambda as the method's JVM name
 * and its arguments, with an empty list for a call without arguments, and returns whatever that
 * lambda gives back.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.lang.reflect.Proxy
import okio.Path
import okio.Path.Companion.toPath

/** An installed IDE whose .vmoptions file sits beside its installation directory. */
fun ideInstance(installationDirectory: Path, defaultXmx: String = "") = ToolInstance(
    Channel(
        updateFilter = UpdateFilter(), installationDirectory = installationDirectory,
        extensions = listOf(IntelliJChannelExtension(defaultVmOptionsLocation = false)),
    ),
    InstalledTool(
        toolId = ApplicationType("IDE"), toolName = "IDE", icon = null, versionName = "1.0", majorVersion = null,
        buildNumber = BuildNumber("1.0.1"), ordinalBuildNumber = null, launchCommandDefault = "bin/ide.sh".toPath(),
        supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = true,
        extensions = listOf(IntelliJToolExtension(null, defaultXmx)),
    ),
)

/**
 * Derives the version from the build id: for "251.1.2" the version name is "251.1" and the major
 * version "251", paired with 1. For an id without dots, both are the whole id. The download URL is
 * also built from the id.
 */
fun ideBuild(id: String) = ToolBuild(
    AvailableTool(ApplicationType("IDE"), "IDE"),
    AvailableVersion(id.substringBeforeLast('.'), DefaultApplicationQuality, ApplicationMajorVersion(id.substringBefore('.'), 1), null, null, null),
    AvailableBuild(
        id = BuildNumber(id), whatsNew = null, type = ApplicationPackageType.entries.first(), stripDirectories = 1, command = "bin/ide.sh".toPath(),
        downloadUrl = "http://127.0.0.1/ide-$id.tar.gz", downloadSize = 10, auth = null,
        checksums = emptyList(), arguments = emptyList(), requirements = emptyMap(), dotDesktopExtraEntries = emptyMap(),
    ),
)

/** A tool manager that answers each call (by JVM method name and arguments) through [answer]. */
fun toolManager(answer: (name: String, args: List<Any?>) -> Any?): ToolManager =
    Proxy.newProxyInstance(ToolManager::class.java.classLoader, arrayOf(ToolManager::class.java)) { _, method, args ->
        answer(method.name, args?.toList().orEmpty())
    } as ToolManager
