/*
 * Serializable channel extension stored under the type name "shortcut", holding the
 * needToAddQualitySuffix flag and a nullable lastShortcutPath written through OkioPathSerializer.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
@SerialName("shortcut")
data class WindowsShortcutChannelExtension(
  val needToAddQualitySuffix: Boolean,
  @Serializable(OkioPathSerializer::class)
  val lastShortcutPath: Path?
) : ChannelExtension
