/*
 * Renders the onboarding flow in Compose from one OnboardingViewModel state flow. OnboardingScreen
 * picks what to show from the current screen value: the welcome step is a plain welcome layout, or
 * an enterprise variant with a Log In button when an admin machine config is present. The
 * agreement and proxy screens each get a way back to welcome. Both welcome variants share the
 * user-agreement checkboxes and a language/region row, whose choices are logged to statistics
 * before being handed to the view model. Clicks here only call view-model methods, and screen
 * changes appear through the state the view model emits next.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.BackLink
import com.jetbrains.toolbox.ui.views.EndUserAgreementView
import com.jetbrains.toolbox.ui.views.EnterpriseConfig
import com.jetbrains.toolbox.ui.views.settings.components.LanguageSelect
import com.jetbrains.toolbox.ui.views.settings.components.RegionSelect
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewScreenState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun OnboardingScreen(onboardingViewModel: OnboardingViewModel) {
    // collectAsState recomposes this function on every emission, so the when below follows screen
    // changes made by showWelcomeScreen, showEndUserAgreement or showProxySettings.
    val state by onboardingViewModel.state.collectAsState()

    when (state.screen) {
        OnboardingViewScreenState.Welcome -> {
            // Copied into a local so the null check smart-casts it; a non-null admin config
            // selects the enterprise variant, null selects the plain welcome.
            val machineConfig = state.adminMachineConfig
            if (machineConfig != null) {
                IdeServicesOnboardingView(onboardingViewModel, machineConfig)
            } else {
                WelcomeOnboardingView(onboardingViewModel)
            }
        }

        // The back link is passed as trailing content of the agreement view; clicking it only
        // returns to the welcome screen.
        OnboardingViewScreenState.EndUserAgreement ->
            EndUserAgreementView(onboardingViewModel.endUserAgreementViewModel.euaText) {
                BackLink(
                    modifier = Modifier.padding(start = 2.unit),
                    onClick = { onboardingViewModel.showWelcomeScreen() }
                )
            }

        // The trailing lambda is the proxy view's way back, which also goes to the welcome screen.
        OnboardingViewScreenState.ProxySettings -> ProxySettingsView(
            onboardingViewModel.proxySettingsViewModel
        ) { onboardingViewModel.showWelcomeScreen() }
    }

}

@Composable
private fun WelcomeOnboardingView(onboardingViewModel: OnboardingViewModel) {
    val localization = LocalI18n.current

    // Start calls finishOnboarding directly, whatever the checkbox states are.
    OnboardingLayout(
        topView = {
            WelcomeHeader()
        },
        bottomView = {
            UASection(onboardingViewModel)
        },
        downView = {
            Button(
                textContent = localization.tr("Start"),
                primary = true,
                onClick = {
                    onboardingViewModel.finishOnboarding()
                },
            )
        },
    ) {
        LanguageAndRegion(onboardingViewModel)
    }
}

@Composable
private fun IdeServicesOnboardingView(
    onboardingViewModel: OnboardingViewModel,
    machineConfig: TbeMachineConfig
) {
    val localization = LocalI18n.current

    // proxySettingsViewModel must be a SettingsViewModel.Proxy here or the cast throws; the same
    // view model backs the ProxySettings screen that onConfigureProxy opens.
    OnboardingLayout(
        topView = {
            EnterpriseConfig(
                machineConfig = machineConfig,
                proxySettingsViewModel = onboardingViewModel.proxySettingsViewModel as SettingsViewModel.Proxy,
                onTestConnectionAgain = { onboardingViewModel.testIDEServicesConnection(machineConfig) },
                onConfigureProxy = { onboardingViewModel.showProxySettings() },
            )
        },
        bottomView = {
            UASection(onboardingViewModel)
        },
        downView = {
            Button(
                textContent = localization.tr("Log In"),
                primary = true,
                onClick = { onboardingViewModel.signInToEnterprise() },
            )
        },
    ) {
        LanguageAndRegion(onboardingViewModel)
    }
}

@Composable
private fun UASection(onboardingViewModel: OnboardingViewModel) {
    Column {
        val endUserAgreementViewModel = onboardingViewModel.endUserAgreementViewModel
        // The trailing lambda opens the full agreement text as its own screen.
        UserAgreementCheckbox(endUserAgreementViewModel) {
            onboardingViewModel.showEndUserAgreement()
        }
        Spacer(modifier = Modifier.height(1.5.unit))
        // Both checkboxes share the same agreement view model as the agreement screen.
        AllowStatsCheckbox(endUserAgreementViewModel)
    }
}

@Composable
private fun LanguageAndRegion(onboardingViewModel: OnboardingViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    // Collects the same state flow as OnboardingScreen, so this row recomposes on its own when
    // language or region change.
    val state by onboardingViewModel.state.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(1.5.unit, Alignment.End),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The statistics event is sent only when a manager and its logger exist, but
        // changeLanguage runs either way, with the language logged as its toString form.
        LanguageSelect(
            languages = state.supportedLanguages,
            selected = state.language,
            selectedLanguage = { selectedLanguage ->
                statisticsManager?.logger?.logVararg(
                    event = Fus.Counters.UI.selfSettings,
                    fillFields = {
                        action = FusEnums.UIAction.CHANGE_LANGUAGE
                        generator = FusEnums.UIGenerator.MOUSE
                        language = selectedLanguage.toString()
                    }
                )
                onboardingViewModel.changeLanguage(selectedLanguage)
            },
        ) {
            // The trailing lambda draws the current choice shown in the select's closed state.
            OnboardingLanguageSelected(it)
        }

        // Region changes are counted under the onboarding event, while language changes above use
        // the selfSettings event.
        RegionSelect(
            region = state.region,
            selectRegion = { selectedRegion ->
                statisticsManager?.logger?.logVararg(
                    event = Fus.Counters.UI.onboarding,
                    fillFields = {
                        action = FusEnums.UIAction.CHANGE_REGION
                        generator = FusEnums.UIGenerator.MOUSE
                        region = selectedRegion
                    }
                )
                onboardingViewModel.changeRegion(selectedRegion)
            },
        ) {
            OnboardingRegionSelected(it)
        }
    }
}

/**
 * Width is capped at 16 units, and the title is cut to one ellipsized line so long language names
 * cannot widen the row.
 */
@Composable
private fun OnboardingLanguageSelected(language: UILanguage) = Row(
    modifier = Modifier.widthIn(max = 16.unit),
    horizontalArrangement = Arrangement.spacedBy(0.5.unit),
    verticalAlignment = Alignment.CenterVertically
) {
    // The secondary text color is applied to the globe icon and the title alike.
    WithContentColor(CrystalPalette.General.secondaryText) {
        Icon(
            key = CrystalImageKeys.global,
            contentDescription = null,
            size = 2.unit,
        )
        Text(
            text = language.title,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun OnboardingRegionSelected(region: UIRegion) = SecondaryText(
    text = if (region == UIRegion.NOT_SPECIFIED) {
        LocalI18n.current.tr("Region")
    } else {
        region.title.localize(LocalI18n.current)
    },
    modifier = Modifier.widthIn(max = 16.unit),
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
)
