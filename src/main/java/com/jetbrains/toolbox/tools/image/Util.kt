/*
 * Maps each image data type to its file extension and media type. Both whens are exhaustive, so
 * adding a new type means extending both mappings.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.mime.MediaType
import com.jetbrains.toolbox.common.mime.MediaTypes
import com.jetbrains.toolbox.platform.image.ImageData

val ImageData.Type.fileExtension: FileExtension
    get() = when (this) {
        ImageData.Type.SVG -> FileExtension("svg")
        ImageData.Type.PNG -> FileExtension("png")
    }


val ImageData.Type.mediaType: MediaType
    get() = when (this) {
        ImageData.Type.SVG -> MediaTypes.Image.SVG
        ImageData.Type.PNG -> MediaTypes.Image.PNG
    }
