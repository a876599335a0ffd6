package com.jetbrains.toolbox.platform.images

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Lists every key declared in PlatformImageKeys, so a new key must be added here as well.
 */
fun PlatformImageKeys.allKeys(): List<ImageKey> = arrayOf(
  Cpu, JETBRAINS, Linux, Memory,
  Toolbox, Windows
).asList()
