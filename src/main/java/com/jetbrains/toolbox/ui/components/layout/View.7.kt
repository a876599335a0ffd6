package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.fastEnterTransition
import org.jetbrains.crystal.animations.fastExitTransition
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.getUnit

@Composable
fun IslandViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    delimeterPaddings: PaddingValues = PaddingValues(horizontal = getUnit(2.5)),
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = PaddingValues(getUnit(2.5)),
    content: @Composable (() -> Unit)?
) {
    // The footer stays hidden while there is no content to show.
    val visibleState = visible && content != null
    // Slides up from one full own height below (a 48 px footer starts 48 px lower) while expanding
    // and fading in; all three share the same tween and easing, so they run together.
    val enterTransition = slideInVertically(
        animationSpec = fastTween(easing = FastOutLinearInEasing),
        initialOffsetY = { it }
    ) + expandVertically(fastTween(easing = FastOutLinearInEasing)) + fadeIn(fastTween(easing = FastOutLinearInEasing))

    // Mirrors the enter transition: slides down by its own height while shrinking and fading out.
    val exitTransition =
        slideOutVertically(
            animationSpec = fastTween(easing = FastOutLinearInEasing),
            targetOffsetY = { it }
        ) + shrinkVertically(fastTween(easing = FastOutLinearInEasing)) + fadeOut(fastTween(easing = FastOutLinearInEasing))

    FastFadeInOut(
        visible = visibleState,
        enter = enterTransition,
        exit = exitTransition,
        onAnimationEnd = onAnimationEnd
    ) {
        // content is nullable, so this check narrows it for IslandViewFooterContent and renders
        // nothing when it is null.
        if (content != null) {
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                // The caller's modifier goes to the inner content, not to the animated container.
                FooterColumnContent(delimeterPaddings, modifier.padding(contentPaddings), content)
            }
        }
    }
}

@Composable
fun ViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    delimeterPaddings: PaddingValues = PaddingValues(),
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Unlike IslandViewFooter, content is never null here, so visible is passed through unchanged.
    FastFadeInOut(
        visible = visible,
        enter = fastEnterTransition + slideIn(initialOffset = { IntOffset(0, it.height) }, animationSpec = defaultTween()),
        exit = fastExitTransition + slideOut(targetOffset = { IntOffset(0, it.height) }, animationSpec = defaultTween()),
        onAnimationEnd = onAnimationEnd
    ) {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
            // Keeps the content at its own height, pinned to the top, when offered more space.
            FooterColumnContent(delimeterPaddings, modifier.wrapContentHeight(align = Alignment.Top), content)
        }
    }
}
