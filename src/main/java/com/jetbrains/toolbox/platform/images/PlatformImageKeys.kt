/*
 * Defines a fixed set of image keys, each built by imageKey from this object's class and a short
 * name, plus a helper returning them all.
 */
package com.jetbrains.toolbox.platform.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

object PlatformImageKeys {
  val Cpu: ImageKey = imageKey(PlatformImageKeys::class, "cpu")
  val JETBRAINS: ImageKey = imageKey(PlatformImageKeys::class, "jetbrains")
  val Linux: ImageKey = imageKey(PlatformImageKeys::class, "linux")
  val Memory: ImageKey = imageKey(PlatformImageKeys::class, "memory")
  val Toolbox: ImageKey = imageKey(PlatformImageKeys::class, "toolbox")
  val Windows: ImageKey = imageKey(PlatformImageKeys::class, "windows")
}

/**
 * Returns the six keys in a fixed order; a key added to the object is left out unless it is also
 * listed here.
 */
fun PlatformImageKeys.allKeys(): List<ImageKey> = arrayOf(
  Cpu, JETBRAINS, Linux, Memory,
  Toolbox, Windows
).asList()
