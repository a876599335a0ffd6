/*
 * Collects every image id that gets serialized in an unbounded channel, and resolves ids through
 * the global image manager, giving null when none is set.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.image.ImageId
import kotlinx.coroutines.channels.Channel

val trackedImageIds = Channel<ImageId>(Channel.UNLIMITED)

fun ImageId.resolve(): ImageData? = ImageManager.INSTANCE?.resolve(this)
