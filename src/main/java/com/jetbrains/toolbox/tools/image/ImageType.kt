/*
 * Lists the supported image formats, each tied to its media type and file extension.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.mime.MediaType
import com.jetbrains.toolbox.common.mime.MediaTypes

enum class ImageType(val mediaType: MediaType, val fileExtension: FileExtension) {
  SVG(MediaTypes.Image.SVG, FileExtension("svg")), PNG(MediaTypes.Image.PNG, FileExtension("png"));
}
