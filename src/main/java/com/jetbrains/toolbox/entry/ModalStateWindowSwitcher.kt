/*
 * Reacts to a change between two global modal UI states by logging the old and new state, then
 * moving the pooled navigable windows, the tray widget or both to the screen that fits the new
 * state. The state on the left of the pair matters only when the new state is Normal. Any
 * exception raised while switching screens is caught and logged at debug level, so it does not
 * reach the caller.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.TrayWidget

import org.tinylog.kotlin.Logger

internal class ModalStateWindowSwitcher(
    private val navigableWindows: NavigableWindowsPool,
    private val trayWidget: TrayWidget,
) {
    suspend operator fun invoke(transition: Pair<UIModalState, UIModalState>) {
        val (oldValue, newValue) = transition
        Logger.info("Global UI state change $oldValue -> $newValue")
        try {
            when (newValue) {
                UIModalState.Normal -> {
                    // Windows are sent back only when leaving some other state, so a Normal to
                    // Normal transition does nothing.
                    if (oldValue != UIModalState.Normal) {
                        navigableWindows.performOnAll {
                            it.back(true)
                        }
                    }
                }

                is UIModalState.UnhandledError -> {
                    trayWidget.showTrayWidget(Screen.UnhandledError(newValue.error))
                }

                is UIModalState.LicenseAgreement -> {
                    navigableWindows.performOnAll {
                        it.navigate(
                            Screen.LicenseAgreement(
                                newValue.licenseAgreement,
                                newValue.toolName
                            )
                        )
                    }
                }

                is UIModalState.FeedjetItem -> {
                    trayWidget.showTrayWidget(Screen.ProposeInstall(newValue.toolBuild))
                }

                is UIModalState.Progress -> {
                    navigableWindows.performOnAll {
                        // A missing progress message is shown as an empty string rather than
                        // skipped.
                        it.navigate(Screen.ModalAction(newValue.message.orEmpty()))
                    }
                }

                is UIModalState.CandidateEnterpriseConfig -> {
                    // One screen instance is built and shared by every window and the tray widget.
                    val screen = Screen.ProposeEnterpriseConfig(newValue.configUrl, newValue.cwmConnectionAfterJoin)
                    navigableWindows.performOnAll {
                        it.navigate(screen)
                    }
                    trayWidget.showTrayWidget(screen)
                }
            }
        } catch (e: Exception) {
            // Failures in navigation or the tray are only logged here, and the failed step is not
            // retried.
            Logger.debug(e, "Failed to switch window state")
        }
    }
}
