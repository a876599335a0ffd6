package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger
import kotlin.time.Duration

/**
 * Closes the tray window once it has been hidden for the configured reuse timeout (not on Linux)
 */
internal class TrayWidgetHideTimeout(private val widget: TrayWidget) {
    suspend operator fun invoke(state: WindowState) {
        // On Linux a hidden window stays open. Only the Hidden state starts the countdown.
        val shouldCloseAfterTimeout = state == WindowState.Hidden && !OS.isLinux
        if (!shouldCloseAfterTimeout) return

        val settings = widget.settingsManager.settings.value.internal
        // A negative timeout is clamped to zero, so the window closes without waiting.
        val timeout = settings.reuseWindowTimeout.coerceAtLeast(Duration.ZERO)
        delay(timeout)
        Logger.info("Closing hidden widget after $timeout")
        widget.windowManager.closeWindow()
    }
}
