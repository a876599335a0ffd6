@file:JvmName("IntelliJToolExtensionKt")

package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Additional properties for a specific tool instance
 *
 * @property defaultConfigDirectories Default config directories
 * @property defaultXmx HeapSize of the instance
 */
@Serializable
@SerialName("intellij")
data class IntelliJToolExtension(
    val defaultConfigDirectories: DefaultConfigDirectories?,
    val defaultXmx: String = "",
) : ToolExtension

/**
 * Returns the first IntelliJToolExtension in the list, or null when the tool carries none.
 */
val EphemeralTool.intellijExtension: IntelliJToolExtension?
    get() = (extensions.firstOrNull { it is IntelliJToolExtension } as? IntelliJToolExtension)
