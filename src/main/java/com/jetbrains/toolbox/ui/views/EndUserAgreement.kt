package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.views.onboarding.AllowStatsCheckbox
import com.jetbrains.toolbox.ui.views.onboarding.UserAgreementCheckbox
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * The end-user agreement to accept before the app can be used (a new version of the agreement
 * asks again): its text, the acceptance and statistics choices, and Continue, which goes on only
 * once the agreement is accepted.
 */
@Composable
fun EndUserAgreement(viewModel: EndUserAgreementViewModel, onAccepted: () -> Unit) {
    val i18n = LocalI18n.current
    View(viewTitle = ViewTitle(trl("User Agreement")), allowNavigation = false) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(1.unit)) {
            VerticalScrollableLayout(Modifier.fillMaxWidth().weight(1f)) {
                SimpleHtmlView(viewModel.euaText)
            }
            UserAgreementCheckbox(viewModel, onShowAgreement = null)
            AllowStatsCheckbox(viewModel)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Button(i18n.tr("Continue"), primary = true) {
                    if (viewModel.validateEuaAccepted()) {
                        viewModel.acceptEua()
                        onAccepted()
                    }
                }
            }
        }
    }
}

/**
 * The agreement's full text, read from onboarding; [backLink] returns to the welcome step.
 */
@Composable
fun EndUserAgreementView(euaText: String, backLink: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(1.unit), verticalArrangement = Arrangement.spacedBy(1.unit)) {
        Row(verticalAlignment = Alignment.CenterVertically) { backLink() }
        VerticalScrollableLayout(Modifier.fillMaxWidth().weight(1f)) {
            SimpleHtmlView(euaText)
        }
    }
}
