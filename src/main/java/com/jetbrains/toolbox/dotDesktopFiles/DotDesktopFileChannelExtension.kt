/*
 * Serializable channel extension holding a .desktop file path, encoded under the polymorphic name
 * dotDesktop with the path converted by OkioPathSerializer.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
@SerialName("dotDesktop")
data class DotDesktopFileChannelExtension(@Serializable(OkioPathSerializer::class) val dotDesktopFileName: Path) :
    ChannelExtension {
    companion object
}
