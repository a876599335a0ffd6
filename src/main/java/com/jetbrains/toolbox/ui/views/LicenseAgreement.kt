/*
 * Shows a tool's licence agreement as a full page. The HTML text scrolls in the space that is
 * left, and Decline and Accept sit in a row below it, wired straight to the view model. The title
 * is built from the view model's tool name, and the view is opened with navigation turned off.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * A tool's licence agreement, shown before an install that needs it: Accept lets the install go
 * on, Decline drops it.
 */
@Composable
fun LicenseAgreement(viewModel: LicenseAgreementViewModel) {
    val i18n = LocalI18n.current
    // `allowNavigation = false` is passed to View while the agreement is shown.
    View(
        viewTitle = ViewTitle(trl("{{toolName}} License Agreement", "toolName" to viewModel.toolName)),
        allowNavigation = false,
    ) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(1.unit)) {
            // Weight 1 lets the scrolling text take all height the buttons don't need, so a long
            // agreement scrolls while the buttons stay on screen below it.
            VerticalScrollableLayout(Modifier.fillMaxWidth().weight(1f)) {
                SimpleHtmlView(viewModel.htmlText)
            }
            // Passing `Alignment.End` to `spacedBy` packs both buttons against the right edge, one
            // unit apart.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.unit, androidx.compose.ui.Alignment.End)) {
                Button(i18n.tr("Decline"), onClick = viewModel::decline)
                // Accept comes last and is the primary button.
                Button(i18n.tr("Accept"), primary = true, onClick = viewModel::accept)
            }
        }
    }
}
