@file:JvmName("PluginManagerKt")

package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber

val maximumCompatibleVersion = Build.pluginApiVersion
/**
 * Lowest version with the same major, e.g. API 3.5.2 gives 3.0.0.
 */
val minimumCompatibleVersion = BuildNumber("${Build.pluginApiVersion.majorVersion}.0.0")

val ToolboxPlugin.readable get() = "$name: $xmlId"
val MarketplacePluginUpdate.readable get() = "$xmlId $version"
val InstalledPlugin.readable get() = "$xmlId:$version"
