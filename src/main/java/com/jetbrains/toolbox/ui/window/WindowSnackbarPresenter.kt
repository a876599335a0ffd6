/*
 * Shows and dismisses snackbars on a Material SnackbarHostState and translates between the app's
 * SnackbarInfo and SnackbarResult and the Material types. showSnackbar suspends until the snackbar
 * ends. It goes through retry while the host throws IllegalStateException. normalize then maps the
 * Material result, or the null left by exhausted retries, to the app's result.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult as MaterialSnackbarResult
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

class WindowSnackbarPresenter(private val snackbarHostState: SnackbarHostState) {
  suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult {
    return retry(
      times = 10,
      delay = 500.toDuration(DurationUnit.MILLISECONDS)
    ) {
      snackbarHostState.showSnackbar(
        message = info.legacyMessage,
        actionLabel = info.legacyActionLabel,
        duration = SnackbarDuration.valueOf(info.duration.name))
    }.normalize()
  }

  fun dismissCurrentSnackbar() {
    val currentData = snackbarHostState.currentSnackbarData
    currentData?.dismiss()
  }

  fun dismissSnackbar(info: SnackbarInfo) {
    val currentData = snackbarHostState.currentSnackbarData
    // Dismisses only when the showing snackbar's message equals this one's, so a different
    // snackbar stays up.
    if (currentData != null && currentData.message == info.legacyMessage) {
      currentData.dismiss()
    }
  }

  /**
   * Makes up to times attempts and waits after every failure, including the last, so 10 attempts
   * at 500 ms can take about 5 seconds before returning null. Exceptions other than
   * IllegalStateException propagate at once.
   */
  private suspend fun <T> retry(times: Int, delay: Duration, action: suspend () -> T): T? {
    repeat(times) {
      try {
        return action()
      } catch (e: IllegalStateException) {
        Logger.warn("Cannot show snackbar: ${e.message}")
        delay(delay)
      }
    }
    Logger.warn("Failed to show snackbar after $times attempts")
    return null
  }

  private fun MaterialSnackbarResult?.normalize(): SnackbarResult {
    return when (this) {
      MaterialSnackbarResult.ActionPerformed -> SnackbarResult.PrimaryAction
      // A Dismissed result becomes SecondaryAction, so the else branch only catches the null from
      // exhausted retries.
      MaterialSnackbarResult.Dismissed -> SnackbarResult.SecondaryAction
      else -> SnackbarResult.NoAction
    }
  }
}
