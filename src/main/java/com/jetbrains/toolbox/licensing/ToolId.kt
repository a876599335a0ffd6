/*
 * Wraps an ApplicationType as a serializable ProductId, so tools can be identified without the
 * string-based sales codes.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class ToolId(private val value: ApplicationType) : ProductId
