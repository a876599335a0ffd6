/*
 * Drives crystal's Dialog and the AuthenticationDialog with key events sent through a
 * KeyEventHandlerImpl in a window's order, so keys reach the focused field before the window's own
 * handlers. The first test records which keys fall through to the window's unhandled events
 * processor, what the field's text becomes and which buttons fire. The second finds the password
 * field by its test tag, clicks it, types and checks the text handed to inputRequest. send builds
 * each Compose KeyEvent around an AWT KeyEvent and renders a frame after every key.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.ui.components.gateway.AuthDialogTestTags
import com.jetbrains.toolbox.ui.components.gateway.AuthenticationDialog
import org.jetbrains.crystal.image.impl.ImageResolver
import org.jetbrains.crystal.image.impl.LocalImageResolver
import kotlin.test.Test
import kotlin.test.assertEquals
import java.awt.event.KeyEvent as AwtKeyEvent

class DialogTest {
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun `a dialog's field takes the typed keys from the window behind, Enter presses its button and Escape dismisses it`() {
        val window = KeyEventHandlerImpl()
        val reachedWindow = mutableListOf<Key>()
        // Returning true marks the key as handled; the list shows whether any key got past the
        // dialog to the window.
        window.addUnhandledEventsProcessor { reachedWindow += it.key; true }
        var typed = ""
        val actions = mutableListOf<String>()
        val scene = ImageComposeScene(400, 400, Density(1f)) {
            CompositionLocalProvider(
                LocalImageResolver provides ImageResolver(ThemeData(false)),
                LocalKeyEventHandler provides window,
            ) {
                Dialog("OK", { actions += "OK" }, dismissButton = "Cancel", onDismissAction = { actions += "Cancel" }) {
                    val field = remember { FocusRequester() }
                    var value by remember { mutableStateOf(TextFieldValue()) }
                    Input(value, { value = it; typed = it.text }, Modifier.focusRequester(field))
                    // The two renders before the first key give this effect time to run and the
                    // focus time to take hold.
                    LaunchedEffect(Unit) { field.requestFocus() }
                }
            }
        }
        // A key pressed then typed.
        fun press(key: Key, char: Char = Char(0)) {
            window.send(scene, AwtKeyEvent.KEY_PRESSED, key, char)
            window.send(scene, AwtKeyEvent.KEY_TYPED, key, char)
        }
        try {
            scene.render()
            scene.render()
            press(Key.One, '1')
            assertEquals("1", typed)
            assertEquals(emptyList(), reachedWindow, "the window's search gets no key")
            press(Key.Enter)
            press(Key.Escape)
            assertEquals(listOf("OK", "Cancel"), actions)
        } finally {
            scene.close()
        }
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun `the password dialog hands on the password as typed, spaces included`() {
        val window = KeyEventHandlerImpl()
        val answers = mutableListOf<String>()
        val scene = ImageComposeScene(400, 400, Density(1f)) {
            CompositionLocalProvider(
                LocalImageResolver provides ImageResolver(ThemeData(false)),
                LocalKeyEventHandler provides window,
            ) {
                AuthenticationDialog("Password", "dev@box", "OK", "Cancel", inputRequest = { answers += it })
            }
        }
        try {
            scene.render()
            // a click on the password field, as the user gives it the focus
            val field = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
                .first { it.config.getOrNull(SemanticsProperties.TestTag) == AuthDialogTestTags.passwordInput }.boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Press, field)
            scene.sendPointerEvent(PointerEventType.Release, field)
            scene.render()
            // Only KEY_TYPED events are sent, with Key.Unknown, so the text comes from the
            // characters alone. The leading, inner and trailing spaces must all survive into the
            // answer.
            for (c in " p w ") window.send(scene, AwtKeyEvent.KEY_TYPED, Key.Unknown, c)
            // A single press, with no typed event, is sent for Enter.
            window.send(scene, AwtKeyEvent.KEY_PRESSED, Key.Enter)
            assertEquals(listOf(" p w "), answers)
        } finally {
            scene.close()
        }
    }

    /**
     * Hands a key on as a window does: its preview shortcuts, then the focused content, then its own
     * handler.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun KeyEventHandlerImpl.send(scene: ImageComposeScene, id: Int, key: Key, char: Char = Char(0)) {
        // Only KEY_PRESSED becomes KeyDown; a KEY_TYPED event maps to KeyEventType.Unknown.
        val type = if (id == AwtKeyEvent.KEY_PRESSED) KeyEventType.KeyDown else KeyEventType.Unknown
        // AWT typed events carry VK_UNDEFINED as their key code, so the key's native code is used
        // only for pressed keys.
        val code = if (id == AwtKeyEvent.KEY_TYPED) AwtKeyEvent.VK_UNDEFINED else key.nativeKeyCode
        // No modifier key is held. The AWT event is built on a throwaway Canvas, with time and
        // modifiers of 0.
        val event = KeyEvent(key, type, char.code, false, false, false, false, AwtKeyEvent(java.awt.Canvas(), id, 0, 0, code, char))
        // The || chain stops at the first stage that handles the key. A key consumed by the
        // preview shortcuts or the focused content never reaches handleKeyEvent or the window's
        // unhandled events processor.
        handlePreviewKeyEvent(event) || scene.sendKeyEvent(event) || handleKeyEvent(event)
        scene.render()
    }
}
