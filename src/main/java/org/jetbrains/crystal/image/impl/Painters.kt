/*
 * Turns the platform's image descriptions into Compose painters in two steps. resolveImage maps
 * each kind of Image to a SourceImage, and painterFor then picks a painter for that source. Reads
 * and decodes are wrapped in remember, so they run again only when their keys change. Resolvers
 * come from composition locals that throw when none is provided.
 */
package org.jetbrains.crystal.image.impl

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.ui.images.IdImage
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.ImageDataWithKey
import com.jetbrains.toolbox.platform.ui.images.KeyImage
import com.jetbrains.toolbox.platform.ui.images.ResourceImage
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.VectorImage
import com.jetbrains.toolbox.platform.ui.images.sourceImage
import org.tinylog.kotlin.Logger

/**
 * Reading this without a provider throws, so an ImageResolver must be provided above any
 * composable that resolves key images.
 */
val LocalImageResolver = staticCompositionLocalOf<ImageResolver> {
    error("ImageResolver is not provided.")
}

@Composable
fun Image.resolveImage(): SourceImage {
    return when (this) {
        is KeyImage -> LocalImageResolver.current.resolveImage(imageKey)
        is IdImage -> LocalImageIdResolver.current.resolveImage(imageId)
        is VectorImage -> sourceImage
        is ResourceImage -> {
            val isDark = !MaterialTheme.colors.isLight
            // Keyed on the image and the theme's darkness, so switching between light and dark
            // reads the data for the other variant. Data that cannot be read becomes Blank.
            remember(this, isDark) {
                readImageData(isDark)?.sourceImage() ?: SourceImage.Blank
            }
        }

        is ImageDataWithKey -> remember(this) {
            imageData.sourceImage()
        }
    }
}

@Composable
fun painterFor(image: SourceImage): Painter {
    return when (image) {
        is SourceImage.Blank -> EmptyPainter
        is SourceImage.VectorSourceImage -> rememberVectorPainter(image.imageVector)
        is SourceImage.DataSourceImage -> rememberDataPainter(image.imageData)
    }
}

@Composable
private fun rememberDataPainter(imageData: ImageData): Painter {
    return when (imageData.type) {
        ImageData.Type.SVG -> remember(imageData) {
            // SVG bytes that do not parse fall back to the empty painter. PNG bytes that fail to
            // decode below do the same, after the error is logged.
            jSvgPainter(imageData.bytes) ?: EmptyPainter
        }

        ImageData.Type.PNG -> remember(imageData) {
            try {
                BitmapPainter(
                    imageData.bytes.decodeToImageBitmap()
                )
            } catch (t: Throwable) {
                Logger.error(t)
                EmptyPainter
            }
        }
    }
}

/**
 * Only data images can refuse tint, through their allowTint flag; blank and vector images always
 * allow it.
 */
fun SourceImage.allowsTint(): Boolean =
    this !is SourceImage.DataSourceImage || imageData.allowTint

/**
 * Like LocalImageResolver, this throws when it is read without a provider, which happens whenever
 * an IdImage is resolved.
 */
val LocalImageIdResolver = staticCompositionLocalOf<ImageIdResolver> {
    error("ImageIdResolver is not provided.")
}
