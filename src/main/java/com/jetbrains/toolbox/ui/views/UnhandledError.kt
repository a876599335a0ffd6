/*
 * Shows a fallback page after an unhandled error: a message, a restart button, a button that
 * copies the stack trace, and the trace itself in monospace. The caller decides whether the page's
 * navigation stays usable through allowNavigation, and what a restart does through onRestart.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * The page an error that nothing handled leads to: what happened, the stack trace to copy, and a
 * restart of the app.
 */
@Composable
fun UnhandledError(allowNavigation: Boolean, stackTrace: String, onRestart: () -> Unit) {
    val i18n = LocalI18n.current
    val clipboard = LocalClipboardManager.current
    View(viewTitle = ViewTitle(trl("Something went wrong")), allowNavigation = allowNavigation) {
        Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
            Text(i18n.tr("An unexpected error occurred. Restarting the app usually helps."))
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                Button(i18n.tr("Restart"), primary = true, onClick = onRestart)
                // The whole trace string goes to the system clipboard as unstyled text, whatever
                // part of it is scrolled into view.
                Button(i18n.tr("Copy details")) { clipboard.setText(AnnotatedString(stackTrace)) }
            }
            // Only the trace scrolls, so the message and the buttons stay at the top however long
            // the trace is.
            VerticalScrollableLayout(Modifier.fillMaxWidth()) {
                SecondaryText(stackTrace, style = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.Monospace))
            }
        }
    }
}
