/*
 * Runs navigator actions on the tray widget and main window, whichever currently expose a
 * navigator, and lets callers chain a fallback. performOnFirstShown acts on the first available
 * one, performOnAll on each; both return a result whose orElse runs its block only when no
 * navigator was found.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.TrayWidget

class NavigableWindowsPool(
    private val trayWidget: TrayWidget,
    private val mainWindow: MainWindowManager
) {
    interface PerformResults {
        fun orElse(block: () -> Unit)
    }

    private object SuccessResults : PerformResults {
        override fun orElse(block: () -> Unit) {
        }
    }

    private object FailureResults : PerformResults {
        override fun orElse(block: () -> Unit) {
            return block()
        }
    }

    fun performOnFirstShown(action: (Navigator) -> Unit): PerformResults {
        val navigator = navigators().firstOrNull { it != null }
        return if (navigator != null) {
            action(navigator)
            SuccessResults
        } else {
            FailureResults
        }
    }

    fun performOnAll(action: (Navigator) -> Unit): PerformResults {
        val notNullNavigators = navigators().filterNotNull()
        return if (notNullNavigators.isEmpty()) {
            FailureResults
        } else {
            notNullNavigators.forEach(action)
            SuccessResults
        }
    }

    /**
     * The tray widget comes first, so it wins in performOnFirstShown when both are shown.
     */
    private fun navigators() = listOf(trayWidget.navigator, mainWindow.navigator)
}
