package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ReSharperData
import okio.Path

/**
 * A ReSharper product, which might be one of:
 *   - A Visual Studio related ReSharper product that installs into a Visual Studio hive
 *   - A standalone tool like dotTrace or dotCover
 *   - .NET Core version of the standalone tools
 */
data class ReSharperTool internal constructor(
        /**
         * The type of the application
         */
        val applicationType: ApplicationType,

        /**
         * The build number of the tool
         */
        val build: BuildNumber,

        /**
         * The location of the application installer
         */
        val installerDirectory: Path,

        /**
         * The installer args and product version data
         */
        val installerArgs: ReSharperData,

        /**
         * Extended data for the different types of tools (VS, .NET Core)
         */
        val extension: ReSharperToolExtension
)
