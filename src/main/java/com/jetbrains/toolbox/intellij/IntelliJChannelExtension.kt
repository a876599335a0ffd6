/*
 * Serializable IntelliJ-specific channel settings, named "intellij" for polymorphic serialization.
 * Every field has a default, so omitted keys decode to those defaults, with
 * defaultVmOptionsLocation true.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("intellij")
data class IntelliJChannelExtension(
    val defaultVmOptionsLocation: Boolean = true,
    val xmx: String? = null,
    val ideDirectories: IDEDirectories = IDEDirectories(),
    val localizationPluginFileName: String? = null,
    val configDirectoriesOverride: DefaultConfigDirectories? = null,
) : ChannelExtension
