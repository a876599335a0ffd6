/*
 * Pairs image data with its source, which may be null; being private, it is visible only in this
 * file.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.image.ImageData

private data class ImageWithSource(val imageData: ImageData, val imageSource: ImageSource?)
