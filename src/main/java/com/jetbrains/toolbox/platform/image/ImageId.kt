/*
 * Wraps an image id string and serializes as the bare string.
 */
package com.jetbrains.toolbox.platform.image

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class ImageId(val id: String)
