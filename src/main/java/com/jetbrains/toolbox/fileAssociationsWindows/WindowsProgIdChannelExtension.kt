package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The programmatic id under which a channel's app and its file associations are registered.
 */
@Serializable
@SerialName("windowsProgId")
data class WindowsProgIdChannelExtension(val value: String) : ChannelExtension
