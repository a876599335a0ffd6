/*
 * Shows a screen for previewing HTML taken from the clipboard. A footer button copies clipboard
 * text into local state, and the scrollable body renders that state as HTML. The state starts as
 * an empty string, so the body shows nothing until the button is pressed.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.components.layout.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun TestWhatsNew() {
    // The value is kept across recompositions, and each assignment triggers a recomposition that
    // re-renders the HTML view.
    var whatsNewState by remember { mutableStateOf("") }
    val clipboardManager = LocalClipboardManager.current
    IslandView(
        viewTitle = ViewTitle(title = notr("Test whats_new.html")),
        footerContent = {
            Button(
                "Paste value from clipboard",
                primary = true,
                onClick = remember(clipboardManager) {
                    {
                        val newValue = clipboardManager.getText()
                        // getText yields null when the clipboard holds no text.
                        if (newValue != null) {
                            whatsNewState = newValue.text
                        } else {
                            // This fallback message goes through the same HTML view as pasted
                            // content.
                            whatsNewState = "There is no text information on the clipboard"
                        }
                    }
                }
            )
        }
    ) {
        ScrollableColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 2.5.unit, vertical = 1.unit),
            content = {
                SimpleHtmlView(html = whatsNewState)
            }
        )
    }
}
