/*
 * Renders a collapsible panel of internal settings from a SettingsViewState.Internal snapshot and
 * sends every edit back through SettingsViewModel.Internal. Most rows sit behind a null check on
 * their state field, so the view model decides which controls appear by leaving fields null or
 * filling them. Each control takes its current value from the state and gets a model method
 * reference as its change handler, so the composable holds no settings state of its own. One
 * toggle reads and writes FrontendSettingsEntity directly through changeDatabase instead of the
 * model. The trailing rows are always shown and hand off to other composables, two of which
 * receive the navigator.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

@Composable
fun InternalSection(state: SettingsViewState.Internal, model: SettingsViewModel.Internal) {
    // The navigator is read once here, inside composable scope, and later passed to FreeTrialCard
    // and PayloadLogs.
    val navigator = LocalNavigator.current
    // Each handler in this section is wrapped in remember keyed on model. The same function
    // reference is kept across recompositions until the model instance changes, so children are
    // not handed a new callback object on every pass.
    CollapsibleSection(
        icon = {},
        sectionTitle = "Internal settings",
        toggleExpanded = remember(model) { model::onSectionExpand },
    ) {
        // The let only acts as a null gate here. The field reads state.pluginsSource again, and
        // remember keyed on that value gives a fresh text value only when the source string
        // changes.
        state.pluginsSource?.let {
            Field(label = { BasicText("Plugins source repo") }) {
                TextInput(
                    value = remember(state.pluginsSource) { state.pluginsSource },
                    onValueChanged = remember(model) { model::onPluginsSourceChanged },
                    placeholder = "Plugins source repo"
                )
            }
        }

        state.toolFeedSource?.let {
            Field(label = { BasicText("Tools feed source") }) {
                // Editing the feed source is handled entirely by InternalSectionFeedSourceField,
                // which gets both the model and the whole state.
                Row { InternalSectionFeedSourceField(model, state) }
            }
        }

        // The subtitle appears only when the toggle is off. When it is on, the subtitle is null,
        // and BooleanPreference gets no subtitle at all.
        state.useSymmetricalAnimatedBorderStyle?.let { selected ->
            BooleanPreference(
                checked = selected,
                subtitle = if (selected) null else "The Dynamic style is now active",
                label = "Use the Symmetrical animated border style",
                onCheckedChanged = remember(model) { model::changeUseSymmetricalAnimatedBorderStyle }
            )
        }

        state.welcome?.let { value ->
            BooleanPreference(
                checked = value,
                label = "Allow Welcome screen",
                subtitle = "Adds an item to the installed tools menu to navigate to a future Welcome screen",
                onCheckedChanged = remember(model) { model::changeWelcomeScreenEnablement }
            )
        }

        state.showHiddenTools?.let { value ->
            BooleanPreference(
                checked = value,
                label = "Show hidden tools",
                subtitle = "JetBrains Client, Toolbox App, etc.",
                onCheckedChanged = remember(model) { model::changeShowHiddenTools }
            )
        }

        state.gateway?.let { value ->
            BooleanPreference(
                checked = value,
                label = "Enable Gateway integration",
                subtitle = "Restart required",
                onCheckedChanged = remember(model) { model::changeGatewayIntegration }
            )
        }

        // This toggle depends on the gateway flag as well as its own value. Comparing with true
        // treats a null gateway as off. For example, a value of true with gateway null shows an
        // unchecked, disabled box, and only value true with gateway true shows checked and
        // enabled.
        state.enableDevcontainersIntegration?.let { value ->
            BooleanPreference(
                checked = value && state.gateway == true,
                enabled = state.gateway == true,
                onCheckedChanged = remember(model) { model::changeEnableDevcontainersIntegration },
                label = {
                    Row {
                        BasicText("Enable Devcontainers integration")
                        InfoBadge(
                            label = "EXPERIMENTAL",
                            badgeStyle = InfoBadgeStyles.ExperimentalBadgeStyle
                        )
                    }
                },
                subtitle = {
                    BasicText("Both Gateway and Remote Development need to be enabled; Restart required")
                }
            )
        }

        state.browserIntegration?.let { value ->
            BooleanPreference(
                checked = value,
                label = "Register Toolbox App in browsers",
                subtitle = "Restart required",
                onCheckedChanged = remember(model) { model::changeBrowserIntegration }
            )
        }

        // The label and subtitle use the composable-slot overload so that the EXPERIMENTAL badge
        // can sit in the same row as the title text.
        state.frameFreezeDetectEnabled?.let { value ->
            BooleanPreference(
                checked = value,
                onCheckedChanged = remember(model) { model::changeFrameFreezeDetect },
                label = {
                    Row {
                        BasicText("Enable frame freeze detection")
                        InfoBadge(
                            label = "EXPERIMENTAL",
                            badgeStyle = InfoBadgeStyles.ExperimentalBadgeStyle
                        )
                    }
                },
                subtitle = {
                    BasicText("Requires restart. Windows only")
                },
            )
        }

        // The Duration is shown as whole milliseconds, so 1.5 seconds appears as "1500". The
        // TextFieldValue is rebuilt from state on every recomposition, so the text always mirrors
        // the stored value. Parsing the typed text is left to changeAdditionalLatency.
        state.additionalLatency?.let { value ->
            Field {
                TextInput(
                    value = TextFieldValue(value.inWholeMilliseconds.toString()),
                    placeholder = "Additional latency in ms",
                    onValueChanged = (remember(model) { model::changeAdditionalLatency })
                )
            }
        }

        state.showBandwidthUsage?.let { value ->
            BooleanPreference(
                checked = value,
                label = "Show bandwidth usage",
                subtitle = "Visible on every connected environment",
                onCheckedChanged = remember(model) { model::changeShowBandwidthUsage }
            )
        }

        state.logTransportMetrics?.let { value ->
            BooleanPreference(
                checked = value,
                label = "Log metrics of Agent method calls",
                subtitle = "Reconnection required",
                onCheckedChanged = remember(model) { model::changeLogTransportMetrics }
            )
        }

        state.advancedIDEDirectoryManagementEnabled?.let { value ->
            BooleanPreference(
                checked = value,
                label = "Enable advanced IDE directory management",
                onCheckedChanged = remember(model) { model::changeAdvancedIDEDirectoryManagementEnabled }
            )
        }

        state.enableLicenseUI?.let { value ->
            BooleanPreference(
                checked = value,
                label = "Enable license UI",
                onCheckedChanged = remember(model) { model::changeLicenseUIEnabled }
            )
        }

        state.useModernClientConnectionFlow?.let { value ->
            BooleanPreference(
                checked = value,
                label = "Use modern client connection flow",
                onCheckedChanged = remember(model) { model::changeUseModernClientConnectionFlow }
            )
        }

        state.enableJbidesRdIntegration?.let { value ->
            BooleanPreference(
                checked = value,
                label = "Enable JBIDES integration in Remote Development",
                onCheckedChanged = remember(model) { model::changeJbidesRdIntegrationSetting }
            )
        }

        // This toggle has no null gate and is always shown. Its checked value comes straight from
        // FrontendSettingsEntity, not from the view state. The change handler is built by
        // changeDatabase around the entity setter, is not wrapped in remember, and does not go
        // through the model.
        BooleanPreference(
            checked = FrontendSettingsEntity.allowFrontendProcess,
            label = "Allow frontend process",
            onCheckedChanged = changeDatabase<Boolean> { FrontendSettingsEntity.setAllowFrontendProcess(it) }
        )

        // The hotkey row appears only when the state carries a hotkey value, and edits go to
        // changeAiChatHotkey.
        state.aiChatHotkey?.let { value ->
            HotkeyInput(
                value = value,
                onValueChanged = remember(model) { model::changeAiChatHotkey },
                labelText = "Quick AI chat hotkey",
            )
        }

        // Start and end paddings are resolved against the current layout direction, which swaps
        // left and right in right-to-left layouts. Only the top inset is replaced with 13.dp, and
        // the other three sides keep defaultFieldPaddings.
        val layoutDirection = LocalLayoutDirection.current
        Field(
            customPaddings = PaddingValues(
                start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 13.dp,
                end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = defaultFieldPaddings.calculateBottomPadding(),
            ),
            leadingContent = { BasicText("Free trial") },
        ) {
            // The free trial card gets the navigator captured at the top of the section.
            FreeTrialCard(navigator)
        }

        Field {
            PayloadLogs(navigator)
        }

        Field {
            // The theme preference gets the model directly, so its handlers are not remembered
            // here.
            ChangeThemePreference(model)
        }

        Field {
            Column {
                // This row shows only a description and a restart badge, and no input control is
                // placed inside it.
                HeadlessPreference(
                    description = "Search for updates if software is installed via setup script",
                    content = {
                        Row {
                            Column {
                                InfoBadge(
                                    label = "Restart required",
                                    badgeStyle = InfoBadgeStyles.RestartRequiredBadgeStyle
                                )
                            }
                        }
                    }
                )
            }
        }

        Field {
            // Vertical padding is zeroed so the refresh button lines up inside the Field's own
            // padding.
            HeadlessPreference(description = "Manually check for notification updates",
                verticalPadding = 0.dp,
                content = {
                    AdHocRefreshNotificationsButton()
                })
        }

        // Both statistics rows appear whenever the flag is non-null, including when it is false.
        // The false case only adds a subtitle to the event-bus row saying that posting needs
        // statistics to be enabled.
        state.isStatisticsEnabled?.let { statisticsEnabled ->
            Field {
                AdHocStatisticsFlush(model)
            }

            Field(leadingContent = {
                HeadlessPreference(
                    description = "Post statistics via event bus",
                    subtitle = if (statisticsEnabled) null else "Only works when statistics are enabled",
                    verticalPadding = 0.dp
                )
            }) {
                // The post button receives the model, and the leading HeadlessPreference has no
                // content slot of its own.
                PostViaEventBusButton(model)
            }
        }

        // This row uses the same Duration-to-milliseconds text as the latency field, in a
        // single-line input stretched to full width. Edits go to
        // changeNewEnvironmentFormBusyExtensionTime, which is remembered per model.
        state.newEnvironmentFormBusyExtensionTime?.let { value ->
            Field {
                Column {
                    Column {
                        BasicText("New environment form busy extension time in milliseconds:")
                    }
                    Row(modifier = Modifier.fillMaxWidth()) {
                        TextInput(
                            value = TextFieldValue(value.inWholeMilliseconds.toString()),
                            singleLine = true,
                            onValueChanged = (remember(model) { model::changeNewEnvironmentFormBusyExtensionTime })
                        )
                    }
                }
            }
        }
    }
}
