/*
 * Resolves keys qualified by the PlatformImageKeys class to SVG resources, which are read through
 * a class-loader reader with the default prefix. Each short name maps to one fixed file, and the
 * dark flag does not change which file is chosen.
 */
package com.jetbrains.toolbox.platform.images.assets

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.images.PlatformImageKeys
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage

class PlatformImageProvider : ImageProvider {
  /**
   * Uses the default prefix, so "cpu.svg" is looked up as "images/cpu.svg" on this class's loader.
   */
  private val reader = jvmResourceReader()

  override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? =
      if (key.isQualifiedBy(PlatformImageKeys::class))
        /**
         * Unknown short names and keys of other classes give null; tinting is turned off for
         * toolbox, linux and jetbrains only.
         */
        when (key.shortName()) {
          "toolbox" -> resourceImage(reader, "toolbox.svg", allowTint = false)
          "memory" -> resourceImage(reader, "memory.svg")
          "cpu" -> resourceImage(reader, "cpu.svg")
          "linux" -> resourceImage(reader, "linux.svg", allowTint = false)
          "jetbrains" -> resourceImage(reader, "jetbrains.svg", allowTint = false)
          "windows" -> resourceImage(reader, "windows.svg")
          else -> null
        }
      else null
}
