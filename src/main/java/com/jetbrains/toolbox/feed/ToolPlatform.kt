package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Platform of a tool, described by its operating system.
 */
@Serializable
data class ToolPlatform(private val os: RemoteOs)
