/*
 * Wraps a channel's string identifier as an inline serializable value.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class ChannelId(val value: String)
