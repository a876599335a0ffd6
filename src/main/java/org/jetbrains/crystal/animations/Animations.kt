/*
 * Supplies shared tween specs and ready-made enter and exit transitions for Compose animations.
 * defaultTween wraps Compose's tween with a 250 ms FastOutSlowIn default, and fastTween delegates
 * to it with a 120 ms default. Each transition is built once from these specs, and + joins a fade
 * to a vertical expand or shrink so that both play at once.
 */
package org.jetbrains.crystal.animations

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween

/**
 * Easing used by default for the tweens below
 */
@Suppress("PropertyName")
private val DEFAULT_ANIMATION_EASING = FastOutSlowInEasing

/**
 * Generic in T, so one spec can animate any value type.
 */
fun <T> defaultTween(
  durationMillis: Int = 250,
  easing: Easing = DEFAULT_ANIMATION_EASING,
  delayMillis: Int = 0
): TweenSpec<T> = tween(
  durationMillis = durationMillis,
  easing = easing,
  delayMillis = delayMillis
)

/**
 * Only the duration default differs, and every argument is forwarded to defaultTween.
 */
fun <T> fastTween(
  durationMillis: Int = 120,
  easing: Easing = DEFAULT_ANIMATION_EASING,
  delayMillis: Int = 0
): TweenSpec<T> = defaultTween(
  durationMillis = durationMillis,
  easing = easing,
  delayMillis = delayMillis
)

val defaultEnterTransition: EnterTransition = fadeIn(defaultTween())

val defaultVerticalExpandTransition: EnterTransition =
  defaultEnterTransition + expandVertically(defaultTween())

val fastEnterTransition: EnterTransition = fadeIn(fastTween())

/**
 * Inferred as EnterTransition, since it is the sum of two enter transitions.
 */
val fastVerticalExpandTransition = fastEnterTransition + expandVertically(
  fastTween()
)

val defaultExitTransition: ExitTransition = fadeOut(defaultTween())

val defaultVerticalShrinkTransition: ExitTransition =
  defaultExitTransition + shrinkVertically(defaultTween())

val fastExitTransition: ExitTransition = fadeOut(fastTween())

val fastVerticalShrinkTransition: ExitTransition = fastExitTransition + shrinkVertically(
  fastTween()
)
