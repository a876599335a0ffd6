/*
 * Shows or hides content with enter and exit transitions, and reports when each animation starts
 * and ends. The Boolean overload keeps one remembered transition state and retargets it on every
 * recomposition. A flag held across recompositions pairs each start callback with one end
 * callback, and both fire from SideEffect after composition. The fast variant only swaps in other
 * default transitions, and the nullable-value overload maps null to hidden.
 */
package org.jetbrains.crystal.animations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun FadeInOut(
  visible: Boolean,
  modifier: Modifier = Modifier,
  enter: EnterTransition = defaultEnterTransition,
  exit: ExitTransition = defaultExitTransition,
  onAnimationStart: ((visible: Boolean) -> Unit)? = null,
  onAnimationEnd: ((visible: Boolean) -> Unit)? = null,
  content: @Composable() (AnimatedVisibilityScope.() -> Unit)
) {
  // Remembering the state keeps one transition across recompositions, and setting the target each
  // time lets a changed flag animate from wherever the transition currently is.
  val visibleState = remember { MutableTransitionState(visible) }.apply {
    targetState = visible
  }
  // This flag makes the start callback fire once per run and the end callback fire only after a
  // start.
  var animatedState by remember { mutableStateOf(false) }

  AnimatedVisibility(
    visibleState = visibleState,
    modifier = modifier,
    enter = enter,
    exit = exit,
    content = content
  )

  if (visibleState.isIdle) {
    if (animatedState) {
      // SideEffect defers the flag write and the callback until composition succeeds, and the
      // callback gets the settled visibility.
      SideEffect {
        animatedState = false
        onAnimationEnd?.invoke(visibleState.currentState)
      }
    }
  } else {
    SideEffect {
      // While the animation runs, currentState still holds the state being left, so showing from
      // hidden passes false.
      if (!animatedState) onAnimationStart?.invoke(visibleState.currentState)
      animatedState = true
    }
  }
}

@Composable
fun FastFadeInOut(
  visible: Boolean,
  modifier: Modifier = Modifier,
  enter: EnterTransition = fastEnterTransition,
  exit: ExitTransition = fastExitTransition,
  onAnimationStart: ((visible: Boolean) -> Unit)? = null,
  onAnimationEnd: ((visible: Boolean) -> Unit)? = null,
  content: @Composable() (AnimatedVisibilityScope.() -> Unit)
) {
  FadeInOut(visible, modifier, enter, exit, onAnimationStart, onAnimationEnd, content)
}

@Composable
fun <T> FadeInOut(
  value: T?,
  modifier: Modifier = Modifier,
  enter: EnterTransition = defaultEnterTransition,
  exit: ExitTransition = defaultExitTransition,
  onAnimationStart: ((visible: Boolean) -> Unit)? = null,
  onAnimationEnd: ((visible: Boolean) -> Unit)? = null,
  content: @Composable() (AnimatedVisibilityScope.(v: T) -> Unit)
) {
  // The last value is kept so the content can still draw while it fades out after the value
  // becomes null.
  var lastNonNullValue: T? by remember { mutableStateOf(null) }
  if (value != null) {
    lastNonNullValue = value
  }

  FadeInOut(
    visible = value != null,
    modifier = modifier,
    enter = enter,
    exit = exit,
    onAnimationStart = onAnimationStart,
    onAnimationEnd = onAnimationEnd
  ) {
    // This is null only before any non-null value has arrived, and then nothing is drawn.
    lastNonNullValue?.let {
      content(it)
    }
  }
}
