package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.platform.image.ImageData

/**
 * Sealed, so a `when` over image kinds can be exhaustive without an else branch.
 */
sealed interface SourceImage {
  /**
   * An empty image.
   */
  object Blank : SourceImage

  /**
   * A vector image.
   */
  class VectorSourceImage(val imageVector: ImageVector) : SourceImage

  /**
   * Image file content.
   */
  class DataSourceImage(val imageData: ImageData) : SourceImage
}
