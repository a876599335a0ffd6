package com.jetbrains.toolbox.tools.model

/**
 * An add-on that a part of the program attaches to a channel. Serialized polymorphically like
 * [ToolExtension].
 */
interface ChannelExtension
