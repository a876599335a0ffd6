/*
 * Renders an image from either a data URL or an ImageData value, choosing an SVG or a bitmap path
 * by media type and drawing a rounded placeholder when there is nothing to show. Both public entry
 * points reduce their input to raw bytes and hand them to SvgImage or BitmapImage. Those two look
 * up the decoded painter or bitmap in concurrent maps keyed by the bytes, so identical images used
 * by many composables are decoded once.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale

import com.github.weisj.jsvg.parser.SVGLoader
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.platform.image.ImageData

import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.skia.Image as SkiaImage

internal val svgLoader = SVGLoader()

// Decoded images are cached by the content of their bytes
private val svgCache = ConcurrentHashMap<ByteArrayKey, Painter>()

/**
 * Only successful decodes are stored here, because computeIfAbsent records nothing when its
 * mapping function throws.
 */
private val bitmapCache = ConcurrentHashMap<ByteArrayKey, ImageBitmap>()

@Composable
fun ImageFromDataUrl(
  imageContent: DataUrl?,
  modifier: Modifier = Modifier,
  contentDescription: String? = null,
  contentScale: ContentScale = ContentScale.Fit,
  alpha: Float = DefaultAlpha,
  colorFilter: ColorFilter? = null,
) {
  // Keyed on imageContent, so the data URL is parsed again only when a different value is passed,
  // not on every recomposition.
  val imageData = remember(imageContent) {
    imageContent?.let { mediaTypeToRawData(it) }
  }

  // Covers both a null imageContent and a null result from mediaTypeToRawData.
  if (imageData == null) {
    Fallback(modifier)
    return
  }

  val (mediaType, rawData) = imageData

  // Only this exact media type takes the SVG path. Every other type, including unknown ones, is
  // decoded as a bitmap and shows the placeholder if decoding throws.
  if (mediaType == "image/svg+xml") {
    SvgImage(
      content = rawData,
      modifier = modifier,
      contentDescription = contentDescription,
      contentScale = contentScale,
      alpha = alpha,
      colorFilter = colorFilter,
    )
  }
  else {
    BitmapImage(
      content = rawData,
      modifier = modifier,
      contentDescription = contentDescription,
      contentScale = contentScale,
      alpha = alpha,
      colorFilter = colorFilter,
    )
  }
}

@Composable
fun ImageFromData(
  imageData: ImageData?,
  modifier: Modifier = Modifier,
  contentDescription: String? = null,
  contentScale: ContentScale = ContentScale.Fit,
  alpha: Float = DefaultAlpha,
  colorFilter: ColorFilter? = null,
) {
  if (imageData == null) {
    Fallback(modifier)
    return
  }

  val bytes = imageData.bytes
  // The color filter only applies to images that allow tinting
  val tint = if (colorFilter != null && imageData.allowTint) colorFilter else null

  when (imageData.type) {
    ImageData.Type.SVG -> SvgImage(
      content = bytes,
      modifier = modifier,
      contentDescription = contentDescription,
      contentScale = contentScale,
      alpha = alpha,
      colorFilter = tint,
    )

    else -> BitmapImage(
      content = bytes,
      modifier = modifier,
      contentDescription = contentDescription,
      contentScale = contentScale,
      alpha = alpha,
      colorFilter = tint,
    )
  }
}

@Composable
private fun SvgImage(
  content: ByteArray,
  modifier: Modifier = Modifier,
  contentDescription: String? = null,
  contentScale: ContentScale = ContentScale.Fit,
  alpha: Float = DefaultAlpha,
  colorFilter: ColorFilter? = null,
) {
  val key = key(content)
  // The remembered Function keeps one instance across recompositions and runs only on a cache
  // miss. Each distinct byte content therefore builds its JSvgPainter once, and every later caller
  // shares that painter.
  val painter = svgCache.computeIfAbsent(key, remember { Function<ByteArrayKey, Painter> { JSvgPainter(it.bytes) } })

  Image(
    painter = painter,
    contentDescription = contentDescription,
    modifier = modifier,
    contentScale = contentScale,
    alpha = alpha,
    colorFilter = colorFilter,
  )
}

@Composable
private fun BitmapImage(
  content: ByteArray,
  modifier: Modifier = Modifier,
  contentDescription: String? = null,
  contentScale: ContentScale = ContentScale.Fit,
  alpha: Float = DefaultAlpha,
  colorFilter: ColorFilter? = null,
) {
  val key = key(content)
  val decode = remember {
    Function<ByteArrayKey, ImageBitmap> { SkiaImage.makeFromEncoded(it.bytes).toComposeImageBitmap() }
  }
  // A decode error becomes null here, so a corrupt or unsupported bitmap shows the placeholder
  // instead of failing composition. Because nothing is cached for it, the next composition tries
  // decoding again.
  val bitmap = try {
    bitmapCache.computeIfAbsent(key, decode)
  }
  catch (e: Exception) {
    null
  }

  if (bitmap == null) {
    Fallback(modifier)
    return
  }

  Image(
    bitmap = bitmap,
    contentDescription = contentDescription,
    modifier = modifier,
    contentScale = contentScale,
    alpha = alpha,
    colorFilter = colorFilter,
  )
}

@Composable
private fun Fallback(modifier: Modifier = Modifier) {
  // Spacer has no content of its own, so the placeholder's size comes only from the caller's
  // modifier and is zero when that sets none.
  Spacer(
    modifier.background(
      ImagePlaceholderBackgroundColor.current,
      RoundedCornerShape(ImagePlaceholderCornerRadius),
    )
  )
}

private fun key(bytes: ByteArray) = ByteArrayKey(bytes)

private val ImagePlaceholderBackgroundColor: ThemeColor = CrystalPalette.General.hover

private val ImagePlaceholderCornerRadius = 0.5.unit

/**
 * Saturation 0 maps every color to its gray value while keeping alpha, so anything drawn with this
 * filter renders in grayscale.
 */
fun ColorFilter.Companion.blackAndWhite() = ColorMatrix().apply { setToSaturation(0f) }.let { colorMatrix(it) }
