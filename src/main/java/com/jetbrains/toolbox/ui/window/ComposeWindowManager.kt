/*
 * Tracks the app's windows in Compose snapshot state and mirrors whether any is visible into a
 * StateFlow. showDialog only forwards to showWindow with the DIALOG type, and showWindow builds a
 * WindowInfo and hands it to addWindow. addWindow and removeWindow keep the macOS dock icon on
 * only while some listed window wants it. They also recompute the visibility flow after each
 * change to the list.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPosition

import com.jetbrains.JBR
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.os.MacUtil
import com.jetbrains.toolbox.desktop.os.isCustomDecorationsSupported
import com.jetbrains.toolbox.ui.APP_FULL_WIDE_WINDOW_HEADER_HEIGHT

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

class ComposeWindowManager {
    private val _windows = mutableStateListOf<WindowInfo>()
    /**
     * Only recomputed inside addWindow and removeWindow, so it holds the visibility as of the last
     * list change.
     */
    private val anyWindowShownStateFlow = MutableStateFlow(false)

    /**
     * Null when custom decorations are unsupported, and then no window gets a custom title bar.
     */
    private val winDecorations = if (isCustomDecorationsSupported) JBR.getWindowDecorations() else null

    internal val windows: List<WindowInfo> get() = _windows

    fun showWindow(
        size: DpSize,
        growPolicy: WindowGrowPolicy? = null,
        minimumSize: DpSize = DpSize.Unspecified,
        position: WindowPosition = WindowPosition.PlatformDefault,
        windowType: WindowType = WindowType.WINDOW,
        visible: Boolean = true,
        title: String = "",
        undecorated: Boolean = false,
        transparent: Boolean = false,
        resizable: Boolean = true,
        alwaysOnTop: Boolean = false,
        focusableWindow: Boolean = true,
        closeOnFocusLost: Boolean = false,
        rememberSize: Boolean = true,
        rememberPosition: Boolean = true,
        rememberState: Boolean = true,
        exceptionHandler: WindowExceptionHandler? = null,
        onCreatedUiEffect: @Composable (WindowDescriptor) -> Unit,
    ) {
        Logger.info("Show window request. Window: $title, type: $windowType")
        // Undecorated windows never get a custom title bar. Otherwise each window gets its own
        // bar, with its height set to the header height constant's raw value.
        val customTitleBar = if (undecorated) null else winDecorations?.createCustomTitleBar()?.also { customTitleBar -> customTitleBar.height = APP_FULL_WIDE_WINDOW_HEADER_HEIGHT.value }
        val window = WindowInfo(
            type = windowType,
            size = size,
            growPolicy = growPolicy,
            minSize = minimumSize,
            position = position,
            visible = visible,
            title = title,
            undecorated = undecorated,
            transparent = transparent,
            resizable = resizable,
            alwaysOnTop = alwaysOnTop,
            focusable = focusableWindow,
            closeOnFocusLost = closeOnFocusLost,
            rememberSize = rememberSize,
            rememberPosition = rememberPosition,
            rememberState = rememberState,
            customTitleBar = customTitleBar,
            exceptionHandler = exceptionHandler,
            content = onCreatedUiEffect
        )

        addWindow(window)
    }

    fun showDialog(
        size: DpSize,
        growPolicy: WindowGrowPolicy? = null,
        minimumSize: DpSize = DpSize.Unspecified,
        position: WindowPosition = WindowPosition.PlatformDefault,
        visible: Boolean = true,
        title: String = "",
        undecorated: Boolean = false,
        resizable: Boolean = true,
        alwaysOnTop: Boolean = false,
        closeOnFocusLost: Boolean = false,
        exceptionHandler: WindowExceptionHandler? = null,
        onCreatedUiEffect: @Composable (WindowDescriptor) -> Unit,
    ) {
        showWindow(
            size = size,
            growPolicy = growPolicy,
            minimumSize = minimumSize,
            position = position,
            windowType = WindowType.DIALOG,
            visible = visible,
            title = title,
            undecorated = undecorated,
            resizable = resizable,
            alwaysOnTop = alwaysOnTop,
            closeOnFocusLost = closeOnFocusLost,
            exceptionHandler = exceptionHandler,
            onCreatedUiEffect = onCreatedUiEffect
        )
    }

    /**
     * Scans the live list on every call, so it can differ from the flow's value if a window's
     * visibility changes without an add or remove.
     */
    fun isAnyWindowShown(): Boolean = _windows.any { it.visible }

    fun isAnyWindowShownFlow(): StateFlow<Boolean> = anyWindowShownStateFlow

    internal fun removeWindow(info: WindowInfo) {
        _windows.remove(info)
        // Runs after the removal so the flow reflects only the remaining windows.
        anyWindowShownStateFlow.update { isAnyWindowShown() }
        val allWindowsInvisibleOnDock = _windows.none { it.showDockIcon }

        // Hides the icon only when the removed window wanted it and no remaining window does. For
        // example, with two dock-icon windows, removing one leaves the icon on, and removing the
        // second turns it off.
        if (allWindowsInvisibleOnDock && info.showDockIcon && OS.isMac) {
            // the removed window was the last one that needed the dock icon
            MacUtil.setDockIconVisibility(false)
        }
    }

    internal fun addWindow(info: WindowInfo) {
        // Checked before adding, so it tells whether the icon is currently off. In an empty list
        // the first dock-icon window turns it on, while a second one skips the call because the
        // first already counts.
        val allWindowsInvisibleOnDock = _windows.none { it.showDockIcon }

        if (allWindowsInvisibleOnDock && info.showDockIcon && OS.isMac) {
            // the window should show dock but it is invisible
            MacUtil.setDockIconVisibility(true)
        }

        // Added after the dock check so that check isn't skewed by this window, and the flow is
        // updated afterwards so a visible new window counts.
        _windows.add(info)
        anyWindowShownStateFlow.update { isAnyWindowShown() }
    }
}
