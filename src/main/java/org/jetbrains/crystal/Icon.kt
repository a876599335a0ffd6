/*
 * Draws themed icons from image keys, toolbox images or vector images. The public overloads all
 * narrow to one container-aware `Icon`, which wraps the icon in a centered `Box` only when a
 * container modifier or a different container size asks for it. A private `Icon` then resolves the
 * image, picks the painter and hands them to Material's `Icon`. `HoverableIcon` keeps hover state
 * and animates the tint between two theme colors.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.image

import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.image.impl.allowsTint
import org.jetbrains.crystal.image.impl.painterFor
import org.jetbrains.crystal.image.impl.resolveImage
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Default, large-container and icon sizes, all given in the library's `unit` steps.
 */
val defaultIconContainerSize = 3.unit

val largeIconContainerSize = 4.unit

val defaultIconSize = 2.unit

@Composable
fun Icon(
  key: ImageKey,
  contentDescription: String? = null,
  size: Dp = defaultIconSize,
  modifier: Modifier = Modifier,
  tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
  containerSize: Dp = Dp.Unspecified,
  containerModifier: Modifier = Modifier,
) {
  // Resolves the key to its `Image` and forwards every setting unchanged.
  Icon(key.image, contentDescription, size, modifier, tint, containerSize, containerModifier)
}

@Composable
fun Icon(
  image: Image,
  contentDescription: String? = null,
  size: Dp = defaultIconSize,
  modifier: Modifier = Modifier,
  tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
  containerSize: Dp = Dp.Unspecified,
  containerModifier: Modifier = Modifier,
) {
  // A container box is only needed when it adds a modifier or a size different from the icon's
  if (containerModifier == Modifier && (containerSize == Dp.Unspecified || containerSize == size)) {
    Icon(image, contentDescription, size, modifier, tint)
  } else {
    // With a 3.unit container and a 2.unit icon, the icon sits centered in a 3.unit box that also
    // carries `containerModifier`.
    Box(Modifier.size(containerSize).then(containerModifier), Alignment.Center) {
      Icon(image, contentDescription, size, modifier, tint)
    }
  }
}

@Composable
private fun Icon(
  image: Image,
  contentDescription: String?,
  size: Dp,
  modifier: Modifier,
  tint: Color
) {
  val sourceImage = image.resolveImage()
  val painter = painterFor(sourceImage)
  // Images that refuse tinting get `Color.Unspecified`, which makes Material's `Icon` draw their
  // own colors without a color filter.
  val effectiveTint = if (sourceImage.allowsTint()) tint else Color.Unspecified
  // The fixed size comes first, so the caller's modifier applies after the size has already been
  // set.
  androidx.compose.material.Icon(
    painter,
    contentDescription,
    Modifier.size(size).then(modifier),
    effectiveTint,
  )
}

@Composable
fun Icon(
  imageVector: ImageVector,
  containerModifier: Modifier = Modifier,
  imageModifier: Modifier = Modifier,
  containerSize: Dp = Dp.Unspecified,
  imageSize: Dp = defaultIconSize,
  contentDescription: String? = null,
  tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
) {
  // Parameters are listed in a different order from the other overloads, so the image-side size
  // and modifier are mapped explicitly.
  Icon(imageVector.image(), contentDescription, imageSize, imageModifier, tint, containerSize,
    containerModifier)
}

/**
 * Theme-aware pair of palette grays used as the hover tint; the secondary pair below is the
 * resting tint.
 */
private val PrimaryIconColor = ThemeColor(
  CrystalPalette.Grays.black90,
  CrystalPalette.Grays.white93,
)

private val SecondaryIconColor = ThemeColor(
  CrystalPalette.Grays.black60,
  CrystalPalette.Grays.white53,
)

@Composable
fun HoverableIcon(
  key: ImageKey,
  modifier: Modifier = Modifier,
  imageModifier: Modifier = Modifier,
  size: Dp = Dp.Unspecified,
  imageSize: Dp = defaultIconSize,
  contentDescription: String? = null,
  tint: ThemeColor = SecondaryIconColor,
  hoverTint: ThemeColor = PrimaryIconColor,
) {
  var isHovered by remember { mutableStateOf(false) }
  // The tint is re-read from the theme on each recomposition, and any hover change eases toward
  // the new target color.
  val finalColor by animateColorAsState(
    targetValue = if (isHovered) hoverTint.current else tint.current,
    animationSpec = fastTween(),
  )
  Icon(
    key = key,
    contentDescription = contentDescription,
    size = imageSize,
    modifier = imageModifier,
    tint = finalColor,
    containerSize = size,
    containerModifier = Modifier.hoverable({ isHovered = true }, { isHovered = false }).then(modifier),
  )
}
