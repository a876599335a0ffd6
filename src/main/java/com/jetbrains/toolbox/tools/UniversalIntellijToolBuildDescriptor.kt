package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType

/**
 * Descriptor for any IntelliJ-based tool build.
 */
data class UniversalIntellijToolBuildDescriptor internal constructor(
    val type: ApplicationType,
    val productCode: String,
    val versionName: String,
    val buildNumber: BuildNumber
)
