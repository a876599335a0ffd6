/*
 * Renders an icon button that moves the user from the current window to the main window,
 * optionally at a given screen. It appears only when the internal multi-window setting is on and a
 * main window manager is provided. On click, a coroutine on the Swing dispatcher closes the
 * hosting window, runs the optional hook, shows the main window, and then logs a usage counter
 * tagged with the source window.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.ui.LocalMainWindowManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.defaultTooltipPlacement

@Composable
fun OpenInMainWindowAction(
    modifier: Modifier = Modifier,
    tooltipText: String? = null,
    tooltipPlacement: TooltipPlacement = defaultTooltipPlacement,
    screen: Screen? = null,
    icon: ImageKey? = null,
    isLargeButton: Boolean = false,
    statisticsSourceWindow: FusEnums.ReportedWindow,
    beforeScreenShown: (() -> Unit)? = null,
) {
    // Collecting the settings as state makes the button appear or disappear on recomposition when
    // the multi-window flag changes.
    val settings by LocalSettingsManager.current.settings.collectAsState()
    val mainWindowManager = LocalMainWindowManager.current
    val window = LocalWindowDescriptor.current
    val statisticsManager = LocalStatisticsManager.current

    // Otherwise nothing is emitted. The null check also lets the click handler call the manager
    // directly.
    if (settings.internal.multiWindowMode && mainWindowManager != null) {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            TooltipArea(
                text = tooltipText,
                tooltipPlacement = tooltipPlacement
            ) {
                // When no icon is given, the full-window image key is used.
                IconButton(
                    key = icon ?: GatewayImageKeys.fullWindow,
                    isLarge = isLargeButton,
                    onClick = {
                        CoroutineScope(Dispatchers.Swing).launch {
                            // The current window is closed first, and the hook runs before the
                            // main window is shown, so the hook can prepare state that the target
                            // screen reads.
                            window.close()
                            beforeScreenShown?.invoke()
                            mainWindowManager.showMainWindow(screen)
                            // Logging is the last step, so it runs after the main window is shown.
                            statisticsManager.logger.log(
                                Fus.Counters.WindowManagement.openInMainWindowAction,
                                statisticsSourceWindow
                            )
                        }
                    },
                )
            }
        }
    }
}
