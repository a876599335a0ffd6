/*
 * Wraps an image vector in a vector source image, exposed as sourceImage.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Image backed by an [ImageVector].
 */
class VectorImage(imageVector: ImageVector) : Image {
  val sourceImage: SourceImage = SourceImage.VectorSourceImage(imageVector)
}
