/*
 * Provides the onboarding screens' building blocks: a shared frame, a greeting, the agreement
 * check box, and the proxy settings step. The check box and the proxy step collect their view
 * models' state flows and send the user's choices back through setAccepted, save and reset. In the
 * proxy step, Save and Back both finish with onBack, but each first calls save or reset on the
 * transactional view model. The caller owns navigation, so these composables never move between
 * steps themselves.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.BackLink
import com.jetbrains.toolbox.ui.views.settings.ProxyFields
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The frame of an onboarding step: [topView] first, the step's [content] in the middle, then
 * [bottomView] and, at the bottom right, the step's button in [downView].
 */
@Composable
fun OnboardingLayout(
    topView: @Composable () -> Unit,
    bottomView: @Composable () -> Unit,
    downView: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // The whole frame keeps 3 units of side padding and 2 units top and bottom, with 2 units
    // between the slots.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 3.unit, vertical = 2.unit),
        verticalArrangement = Arrangement.spacedBy(2.unit),
    ) {
        // Only this box has a weight, so it takes all the height left over by the content, the
        // bottom view and the button row, and centres topView in that space. The other slots keep
        // their natural height.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { topView() }
        content()
        bottomView()
        // Arrangement.End pushes downView to the right edge, whatever its width.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { downView() }
    }
}

/**
 * The welcome step's greeting.
 */
@Composable
fun WelcomeHeader() {
    val i18n = LocalI18n.current
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(1.unit)) {
        Text(i18n.tr("Welcome"), style = MaterialTheme.typography.h4, fontWeight = FontWeight.SemiBold)
        SecondaryText(i18n.tr("Install, update and launch your development tools from one place."))
    }
}

/**
 * The agreement's acceptance: a check box whose text links to the full agreement when
 * [onShowAgreement] is given; after a Continue without it, the text turns red.
 */
@Composable
internal fun UserAgreementCheckbox(viewModel: EndUserAgreementViewModel, onShowAgreement: (() -> Unit)?) {
    val i18n = LocalI18n.current
    val state by viewModel.state.collectAsState()
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(0.5.unit)) {
            // With fill = false the text takes at most the width left beside the Read link and may
            // be narrower. A long agreement sentence therefore wraps instead of pushing the link
            // out of the row.
            Checkbox(
                text = i18n.tr("I confirm that I have read and accept the terms of the User Agreement"),
                checked = state.accepted,
                modifier = Modifier.weight(1f, fill = false),
                onCheckedChange = viewModel::setAccepted,
            )
            // Without a callback the Read link is left out entirely, and the check box keeps the
            // full width.
            if (onShowAgreement != null) Link(i18n.tr("Read"), onClick = onShowAgreement)
        }
        // The view model alone decides when valid turns false; this composable only reads it.
        if (!state.valid) {
            SecondaryText(i18n.tr("Accept the User Agreement to continue"), color = CrystalPalette.Statuses.red.current)
        }
    }
}

/**
 * The proxy step of onboarding: the proxy fields with a connection check, Save keeps them, Back
 * drops the edits; both return through [onBack].
 */
@Composable
fun ProxySettingsView(proxySettingsViewModel: SettingsViewModel.Proxy.Transactional, onBack: () -> Unit) {
    val i18n = LocalI18n.current
    val state by proxySettingsViewModel.state.collectAsState()
    Column(Modifier.fillMaxSize().padding(horizontal = 3.unit, vertical = 2.unit), verticalArrangement = Arrangement.spacedBy(1.unit)) {
        // reset runs before onBack, so the unsaved edits are discarded before the caller leaves
        // this step.
        BackLink(onClick = {
            proxySettingsViewModel.reset()
            onBack()
        })
        Text(i18n.tr("Proxy settings"), style = MaterialTheme.typography.h6)
        // The weight gives the scrolling fields the remaining height, which keeps the Save row at
        // the bottom of the screen.
        VerticalScrollableLayout(Modifier.fillMaxWidth().weight(1f)) {
            // While the state is null the scroll area stays empty, and only the back link, the
            // heading and Save are shown.
            state?.let { ProxyFields(it, proxySettingsViewModel) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // onBack runs only after save returns. If save throws, the step does not close.
            Button(i18n.tr("Save"), primary = true) {
                proxySettingsViewModel.save()
                onBack()
            }
        }
    }
}
