/*
 * Draws a subscription item's background image and animates it while the item is hovered. The
 * hover flag and the alpha come in as Compose State objects and are read during composition, so
 * any change to either recomposes the background. The item's animation decides what moves: a Shift
 * moves the image by an offset, and a Rotate turns it by an angle. On hover the value animates to
 * its target; when hover ends it snaps straight back. All sizes arrive in pixels and are turned
 * into dp with the density of the given SubcomposeMeasureScope.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.SubcomposeMeasureScope

import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground

/**
 * Both contentWidth and backgroundHeight are pixel values, for example ones measured during
 * subcomposition, not dp.
 */
private class AvailableSubscriptionBackground(
    val animation: SubscriptionItemAnimation,
    val background: SubscriptionItemBackground,
    val subcomposeScope: SubcomposeMeasureScope,
    val contentWidth: Int,
    val backgroundHeight: Int,
    val isHovered: State<Boolean>,
    val alphaState: State<Float>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state here makes both target values and both animation specs depend on
        // hover, so they are recomputed each time hover changes.
        val isHovered = isHovered.value

        // Only a Shift animation moves the image; every other animation keeps it at zero offset.
        // For example, with an offsetX going from 0 to 12, the target x is 12 while hovered and 0
        // otherwise.
        val offset = when (animation) {
            is SubscriptionItemAnimation.Shift -> {
                val offsetX = if (isHovered) {
                    animation.offsetX.to
                } else {
                    animation.offsetX.from
                }

                val offsetY = if (isHovered) {
                    animation.offsetY.to
                } else {
                    animation.offsetY.from
                }

                Offset(offsetX, offsetY)
            }

            else -> Offset.Zero
        }

        // The spec is chosen per target change. Entering hover animates toward the "to" value,
        // while leaving hover uses snap(), so the image jumps back to "from" at once instead of
        // easing out.
        val offsetState = animateOffsetAsState(
            targetValue = offset,
            animationSpec = if (isHovered) {
                subscriptionAnimation<Offset>()
            } else {
                snap()
            },
        )

        // Only a Rotate animation turns the image; every other animation keeps the angle at 0
        // degrees.
        val angle = when (animation) {
            is SubscriptionItemAnimation.Rotate -> {
                if (isHovered) {
                    animation.angle.to
                } else {
                    animation.angle.from
                }
            }

            else -> 0f
        }

        val angleState = animateFloatAsState(
            targetValue = angle,
            animationSpec = if (isHovered) {
                subscriptionAnimation<Float>()
            } else {
                snap()
            },
        )

        val image = background.image

        // The container is exactly contentWidth by backgroundHeight. Because wrapContentSize is
        // unbounded, the image can be larger than the container; it is pinned to the center of the
        // end edge, and anything outside the container is not cropped here.
        SubscriptionBackground(
            image = image,
            containerModifier = Modifier
                .size(
                    width = with(subcomposeScope) { contentWidth.toDp() },
                    height = with(subcomposeScope) { backgroundHeight.toDp() },
                )
                .wrapContentSize(Alignment.CenterEnd, true),
            imageModifier = Modifier
                .alpha(alphaState.value)
                .rotate(angleState.value)
                .offset(
                    with(subcomposeScope) { offsetState.value.x.toDp() },
                    with(subcomposeScope) { offsetState.value.y.toDp() },
                )
                .height(with(subcomposeScope) { backgroundHeight.toDp() }),
        )
    }
}
