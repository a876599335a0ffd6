/*
 * Turns the list of windows held by a ComposeWindowManager into Compose Desktop windows and
 * dialogs. The init block starts a Compose application on the Swing dispatcher and composes one
 * ComposeWindow for each entry of the manager's windows. Each entry is keyed by its WindowInfo, so
 * a window keeps its state while others come and go. ComposeWindow builds a Window or DialogWindow
 * with a remembered descriptor. WindowContent then applies native settings to the AWT window, sets
 * up closing on focus loss and provides the composition locals before drawing the info's content.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.awaitApplication
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState

import com.jetbrains.JBR
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.LocalCustomHeaderInfo

import java.awt.Dialog
import java.awt.Dimension
import java.awt.Frame
import java.awt.Window as AwtWindow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

import org.jetbrains.crystal.ExternalResourceLoader
import org.jetbrains.crystal.KeyEventHandlerImpl
import org.jetbrains.crystal.LocalExternalResourceLoader
import org.jetbrains.crystal.LocalKeyEventHandler
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.WindowContainerSizeFixer
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

/** The app's icon, shown by every window. */
private const val APP_ICON = "icons/app.svg"

/**
 * Runs the Compose application of this process: it shows, as real windows and dialogs, the windows
 * that [windowManager] lists, each with its own key handling, its window descriptor, the common
 * locals and theme of [composeSetup], and the [resourceLoader] of HTML views where the process has
 * one. The application keeps running with no window open, so that the tray can open one again; if
 * it fails, the app exits.
 */
class ComposeWindowsService(
    private val windowManager: ComposeWindowManager,
    private val composeSetup: CommonComposeSetupBase,
    private val resourceLoader: ExternalResourceLoader?,
    private val exitTrigger: ExitTrigger,
    coroutineScope: CoroutineScope,
    private val extraLocals: List<ProvidedValue<*>>,
) {
    init {
        // Compose Desktop windows are driven from the Swing event thread, hence Dispatchers.Swing
        // for the whole application.
        coroutineScope.launch(Dispatchers.Swing) {
            try {
                // awaitApplication suspends for the whole life of the application, so an exception
                // escaping it lands in the catch below.
                awaitApplication {
                    for (info in windowManager.windows) {
                        // key(info) ties each window's composition to its WindowInfo, so removing
                        // one entry does not reset the remembered state of the windows listed
                        // after it.
                        key(info) { ComposeWindow(info) }
                    }
                    // Keeps the application alive while no window is open.
                    LaunchedEffect(Unit) { awaitCancellation() }
                }
            } catch (e: Exception) {
                // Any exception ends the UI; the app exits with the exception's message instead of
                // running on without windows.
                Logger.error(e, "The windows of the app failed")
                exitTrigger.exit("UI failure: ${e.message}")
            }
        }
    }

    @Composable
    private fun ComposeWindow(info: WindowInfo) {
        // This is state seeded from info.visible, so the descriptor can show or hide the window
        // later. Remembered without a key, it lasts as long as this window's key(info) block.
        val visibility = remember { mutableStateOf(info.visible) }
        // The close button and the descriptor's close both remove the info from the manager rather
        // than just hiding the window.
        val close = { windowManager.removeWindow(info) }
        // One handler per window, shared by the native key callbacks below and by the content
        // through LocalKeyEventHandler.
        val keyEventHandler = remember { KeyEventHandlerImpl() }
        val icon = painterResource(APP_ICON)
        when (info.type) {
            WindowType.WINDOW -> {
                // The info's size and position are only initial values; later moves and resizes
                // live in this remembered state.
                val state = rememberWindowState(size = info.size, position = info.position)
                Window(
                    onCloseRequest = close,
                    state = state,
                    visible = visibility.value,
                    title = info.title,
                    icon = icon,
                    undecorated = info.undecorated,
                    transparent = info.transparent,
                    resizable = info.resizable,
                    focusable = info.focusable,
                    alwaysOnTop = info.alwaysOnTop,
                    onPreviewKeyEvent = keyEventHandler::handlePreviewKeyEvent,
                    onKeyEvent = keyEventHandler::handleKeyEvent,
                ) {
                    val coroutineScope = rememberCoroutineScope()
                    // The descriptor is remembered once per window, so it stays the same object
                    // across recompositions and effects keyed on it are not restarted. Its
                    // coroutine scope ends with this window's composition.
                    val descriptor = remember { WindowDescriptorImpl(state, this, visibility, coroutineScope, close) }
                    WindowContent(info, window, descriptor, keyEventHandler)
                }
            }

            WindowType.DIALOG -> {
                val state = rememberDialogState(size = info.size, position = info.position)
                DialogWindow(
                    onCloseRequest = close,
                    state = state,
                    visible = visibility.value,
                    title = info.title,
                    icon = icon,
                    undecorated = info.undecorated,
                    transparent = info.transparent,
                    resizable = info.resizable,
                    focusable = info.focusable,
                    alwaysOnTop = info.alwaysOnTop,
                    onPreviewKeyEvent = keyEventHandler::handlePreviewKeyEvent,
                    onKeyEvent = keyEventHandler::handleKeyEvent,
                ) {
                    val coroutineScope = rememberCoroutineScope()
                    val descriptor = remember { DialogDescriptorImpl(state, this, visibility, coroutineScope, close) }
                    WindowContent(info, window, descriptor, keyEventHandler)
                }
            }
        }
    }

    @Composable
    private fun WindowContent(info: WindowInfo, window: AwtWindow, descriptor: WindowDescriptor, keyEventHandler: KeyEventHandlerImpl) {
        // Keyed on the AWT window, this native setup runs once per window object rather than on
        // every recomposition.
        remember(window) {
            // DpSize.Unspecified means no minimum. dp values are truncated to whole AWT pixels, so
            // a minimum width of 400.7 dp becomes 400.
            if (info.minSize != DpSize.Unspecified) {
                window.minimumSize = Dimension(info.minSize.width.value.toInt(), info.minSize.height.value.toInt())
            }
            // The custom title bar is set through the JetBrains Runtime, with separate overloads
            // for frames and dialogs; other window kinds get none.
            info.customTitleBar?.let { titleBar ->
                when (window) {
                    is Frame -> JBR.getWindowDecorations().setCustomTitleBar(window, titleBar)
                    is Dialog -> JBR.getWindowDecorations().setCustomTitleBar(window, titleBar)
                }
            }
            window
        }
        if (info.closeOnFocusLost) {
            // Keyed on the descriptor, this watch starts once per window and runs for as long as
            // the window is composed.
            LaunchedEffect(descriptor) {
                // Closes once the window had the focus and lost it.
                snapshotFlow { descriptor.isFocused }.filter { it }.first()
                // drop(1) skips the current value, which is true after the first wait, so only a
                // later change to false closes the window. A window that never gains the focus is
                // never closed this way.
                snapshotFlow { descriptor.isFocused }.drop(1).filter { !it }.first()
                descriptor.close()
            }
        }
        // Only this window's locals are built here. The resource loader and the exception handler
        // are added only when present, so otherwise the outer or default values stay in effect.
        val locals = buildList<ProvidedValue<*>> {
            add(LocalWindowDescriptor provides descriptor)
            add(LocalKeyEventHandler provides keyEventHandler)
            resourceLoader?.let { add(LocalExternalResourceLoader provides it) }
            // This local is provided even when it is null, so content without a custom title bar
            // reads null rather than a value inherited from further out.
            add(LocalCustomHeaderInfo provides info.customTitleBar?.let(::CustomHeaderInfo))
            info.exceptionHandler?.let { handler ->
                add(LocalWindowExceptionHandlerFactory provides WindowExceptionHandlerFactory { handler })
            }
        }
        CompositionLocalProvider(*locals.toTypedArray()) {
            WindowContainerSizeFixer()
            // The common locals and theme, together with extraLocals, wrap the content inside the
            // window-specific locals.
            composeSetup.WithCommonLocalsAndTheme(extraLocals.toTypedArray()) {
                info.content(descriptor)
            }
        }
    }
}
