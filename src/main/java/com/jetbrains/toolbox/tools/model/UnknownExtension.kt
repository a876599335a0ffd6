package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What an extension of a kind that no registrar knows decodes to, so that the channel or tool that
 * holds it still loads.
 */
@Serializable
@SerialName("unknown")
object UnknownExtension : ChannelExtension, ToolExtension
