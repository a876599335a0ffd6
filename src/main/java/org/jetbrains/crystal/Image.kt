/*
 * Shows a possibly null platform image as a Compose Image. It resolves the image to a source
 * image, picks a painter for that source, and drops any color filter the source does not allow.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha

import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.SourceImage

import org.jetbrains.crystal.image.impl.allowsTint
import org.jetbrains.crystal.image.impl.painterFor
import org.jetbrains.crystal.image.impl.resolveImage

/**
 * Displays a [Image] with the necessary painter.
 */
@Composable
fun Image(
    image: Image?,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
) {
    // A null image, or one that resolves to null, falls back to SourceImage.Blank, so a painter is
    // still supplied.
    val sourceImage = image?.resolveImage() ?: SourceImage.Blank
    // The color filter is kept only when allowsTint is true for the resolved source. Otherwise
    // null is passed and the image draws untinted.
    Image(
        painter = painterFor(sourceImage),
        contentDescription = contentDescription,
        modifier = modifier,
        alpha = alpha,
        colorFilter = colorFilter?.takeIf { sourceImage.allowsTint() },
    )
}
