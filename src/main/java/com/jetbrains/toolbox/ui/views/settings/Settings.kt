/*
 * Composes the settings screen from a SettingsViewModel and its state flow. Each section renders
 * only the parts whose state is non-null, and most edits go straight to a matching model callback
 * instead of being held here. The selected tab and the highlighted field live in MutableState
 * objects owned by the caller, so a tab click or a field highlighted from another screen
 * recomposes this screen. Local state is kept only where editing needs it: folder fields hold an
 * unapplied draft and its validation message, and the small text fields keep the caret position
 * between updates.
 */
package com.jetbrains.toolbox.ui.views.settings

import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.settings.components.AboutEnvironmentCard
import com.jetbrains.toolbox.ui.views.settings.components.AppCard
import com.jetbrains.toolbox.ui.views.settings.components.LanguageSelect
import com.jetbrains.toolbox.ui.views.settings.components.RegionSelect
import com.jetbrains.toolbox.ui.views.settings.components.SelectDropdown
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.HighlightTarget
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * The app's settings: the Settings tab holds the accounts, appearance, tools, proxy, advanced and
 * (when on) internal sections; the About tab the running build, its log files and the third-party
 * list. A field another screen points at opens highlighted; [navigateBackOnLogin] leaves the page
 * once a sign-in completes.
 */
@Composable
fun Settings(
    model: SettingsViewModel,
    selfUpdates: SelfUpdateViewModel,
    observableSelectedTab: MutableState<SettingsTabs>,
    observableHighlightedField: MutableState<HighlightTarget?>,
    navigateBackOnLogin: Boolean,
) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val state by model.state.collectAsState()
    val accounts = model.accounts
    if (navigateBackOnLogin && accounts != null) {
        // Keyed on the accounts object, so the collector starts once and restarts only if a
        // different accounts model appears. Every emission of loggedInAutomatically pops one
        // screen, not just the first.
        LaunchedEffect(accounts) { accounts.loggedInAutomatically.collect { navigator.back() } }
    }
    View(viewTitle = ViewTitle(state.title)) {
        Row(horizontalArrangement = Arrangement.spacedBy(1.unit), modifier = Modifier.padding(bottom = 1.unit)) {
            // One button per SettingsTabs entry. The when below is used as an expression, so
            // adding a tab entry fails to compile until it gets a title.
            for (tab in SettingsTabs.entries) {
                val title = when (tab) {
                    SettingsTabs.Settings -> i18n.tr("Settings")
                    SettingsTabs.About -> i18n.tr("About")
                }
                // The selected tab is drawn as the primary button; clicking the tab that is
                // already selected still writes the state and reports the switch again.
                Button(title, primary = observableSelectedTab.value == tab) {
                    observableSelectedTab.value = tab
                    // The click is reported after the caller's state has changed: About maps to
                    // the ABOUT tab and any other tab to SETTINGS, always recorded as a mouse
                    // action.
                    model.onTabSwitch(
                        if (tab == SettingsTabs.About) FusEnums.UITab.ABOUT else FusEnums.UITab.SETTINGS,
                        FusEnums.UIGenerator.MOUSE,
                    )
                }
            }
        }
        when (observableSelectedTab.value) {
            // The trailing () invokes the content value that SettingsLocalsContent returns, right
            // here in composition.
            SettingsTabs.Settings -> SettingsLocalsContent(observableHighlightedField, model, selfUpdates, observableHighlightedField)()
            SettingsTabs.About -> {
                // Collected only inside this branch, so the self-update subscription exists only
                // while the About tab is on screen.
                val selfUpdateState = selfUpdates.state.collectAsState()
                // A null about model drops the app card, but the environment card below can still
                // appear.
                model.about?.let { SettingsAboutContent(it, selfUpdateState)() }
                state.aboutEnvironment?.let { AboutEnvironmentCard(it, model::onShowLogFilesClick) }
            }
        }
    }
}

/**
 * The Settings tab's sections, in a scrolling column.
 */
@Composable
internal fun SettingsLocalsInner(
    model: SettingsViewModel,
    selfUpdateModel: SelfUpdateViewModel,
    highlightedFormFieldState: MutableState<HighlightTarget?>,
) {
    val state by model.state.collectAsState()
    // Read through the MutableState, so highlighting a different field from outside recomposes the
    // sections with the new target.
    val highlighted = highlightedFormFieldState.value
    VerticalScrollableLayout(Modifier.fillMaxWidth()) {
        val accounts = model.accounts
        // Accounts, appearance and internal need both the model part and the state part to be
        // present. Tools, proxy and advanced are gated on their state part alone.
        if (accounts != null && state.accounts != null) {
            // Highlighting the Account field turns the Log in button primary; it has no effect
            // while the user is signed in.
            AccountsSection(state.accounts!!, accounts, highlighted == FormFields.Account)
        }
        val appearance = model.appearance
        if (appearance != null && state.appearance != null) AppearanceSection(state.appearance!!, appearance)
        state.tools?.let { ToolsSection(it, model.tools) }
        // Highlighting Proxy opens its section expanded on first display; other sections ignore
        // the highlight.
        state.proxy?.let { ProxySection(it, model.proxy, highlighted == FormFields.Proxy) }
        state.advanced?.let { AdvancedSection(it, model.advanced) }
        val internal = model.internal
        if (internal != null && state.internal != null) InternalSettingsSection(state.internal!!, internal)
    }
}

/**
 * The About tab's card for this app.
 */
@Composable
internal fun AboutApp(selfUpdates: SelfUpdateViewState, about: SettingsViewModel.About) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
        AppCard(about.state, selfUpdates, onShowLogFilesClick = about::onShowLogFilesClick)
        // The click is reported to the about model before the third-party screen is pushed.
        Link(i18n.tr("Third-party software"), onClick = {
            about.onThirdPartyLinkClick()
            navigator.navigate(Screen.ThirdParty)
        })
    }
}

@Composable
private fun AccountsSection(state: SettingsViewState.Accounts, model: SettingsViewModel.Accounts, highlighted: Boolean) {
    val i18n = LocalI18n.current
    // The empty toggle callback means opening or closing this section is not reported, unlike
    // Tools, Proxy and Advanced.
    CollapsibleSection(i18n.tr("Accounts"), toggleExpanded = {}, initiallyExpanded = true) {
        // A null account state falls into the logged-out branch, so the user still gets a Log in
        // button.
        when (val account = state.jetBrainsAccount) {
            is SettingsViewState.JetBrainsAccount.LoggedIn -> Field(label = { Text(i18n.tr("Account")) }) {
                Text(account.fullName.ifEmpty { account.email })
                SecondaryText(account.allEmails)
                Link(i18n.tr("Log out"), onClick = model::logout)
            }
            SettingsViewState.JetBrainsAccount.LoggingIn -> Field(label = { Text(i18n.tr("Account")) }) {
                SecondaryText(i18n.tr("Finish logging in in the browser"))
                Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                    Link(i18n.tr("Cancel"), onClick = model::cancelLogin)
                    Link(i18n.tr("Trouble logging in?"), onClick = model::startTroubleshooting)
                }
            }
            SettingsViewState.JetBrainsAccount.Troubleshooting -> Field(label = { Text(i18n.tr("Account")) }) {
                SecondaryText(i18n.tr("Log in on the page that opened in the browser and follow its instructions."))
                Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                    // Reopening the page runs the same login call as the Log in button.
                    Link(i18n.tr("Open the page again"), onClick = model::login)
                    Link(i18n.tr("Back"), onClick = model::endTroubleshooting)
                }
            }
            SettingsViewState.JetBrainsAccount.LoggedOut, null -> Field(label = { Text(i18n.tr("Account")) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
                    Button(i18n.tr("Log in"), primary = highlighted, onClick = model::login)
                    Link(i18n.tr("Create account"), onClick = model::onCreateAccountClicked)
                }
            }
        }
        // The organization field appears only when enterprise data exists, independent of the
        // account state above.
        state.enterprise?.let { enterprise ->
            Field(label = { Text(i18n.tr("Organization")) }) {
                Text(enterprise.companyName)
                SecondaryText(enterprise.tbeServerUrl)
                // Shows the member's email, or the full name when the email is null.
                enterprise.account?.let { SecondaryText(it.email ?: it.fullName) }
                if (enterprise.showLeaveButton) Link(i18n.tr("Leave organization"), onClick = model::leaveEnterprise)
            }
        }
    }
}

@Composable
private fun AppearanceSection(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
    val i18n = LocalI18n.current
    CollapsibleSection(i18n.tr("Appearance & Behavior"), toggleExpanded = {}, initiallyExpanded = true) {
        Field(label = { Text(i18n.tr("Language")) }) {
            LanguageSelect(state.supportedLanguages, state.language, model::onLanguageChange) { Link(it.title) }
        }
        Field(label = { Text(i18n.tr("Region")) }) {
            RegionSelect(state.region, model::onRegionChange) { Link(it.title.localize(i18n)) }
        }
        Field(label = { Text(i18n.tr("Theme")) }) {
            // The list entries and the current-value link both go through themeName, so they
            // always use the same wording.
            SelectDropdown(state.availableThemes, { themeName(it) }, model::onThemeChange) { Link(themeName(state.theme)) }
        }
        Field(label = { Text(i18n.tr("Scale")) }) {
            // Scales become whole percentages by truncation; for example, 1.25 shows as "125%" and
            // 1.333 as "133%".
            SelectDropdown(state.availableScales, { "${(it * 100).toInt()}%" }, model::onScaleChange) {
                Link("${(state.scale * 100).toInt()}%")
            }
        }
        BooleanPreference(state.autostart, i18n.tr("Launch at login"), model::onAutostartChange)
        state.startMenuShortcut?.let { BooleanPreference(it, i18n.tr("Create a Start menu shortcut"), model::onStartMenuShortcutChange) }
        // A locked value is still shown, but its switch is disabled so it can't be changed here.
        BooleanPreference(
            state.updateAppAutomatically.value, i18n.tr("Update the app automatically"), model::onUpdateAppAutomaticallyChange,
            enabled = !state.updateAppAutomatically.isLocked,
        )
        BooleanPreference(
            state.anonymousStatistics.value, i18n.tr("Send anonymous usage statistics"), model::onAnonymousStatisticsChange,
            enabled = !state.anonymousStatistics.isLocked,
        )
        // The stored value is shown as a switch through toBoolean, and the new Boolean is turned
        // back into a BackgroundEffects value through of.
        BooleanPreference(state.backgroundEffects.toBoolean(), i18n.tr("Background effects"), {
            model.onBackgroundEffectsChange(com.jetbrains.toolbox.settings.BackgroundEffects.of(it))
        })
        state.hotkey?.let { HotkeyInput(it, model::onHotkeyValueChanged, i18n.tr("Show the app window")) }
    }
}

/**
 * Composable only because it reads LocalI18n.current; the when covers all three Theme values.
 */
@Composable
private fun themeName(theme: Theme): String = LocalI18n.current.let { i18n ->
    when (theme) {
        Theme.System -> i18n.tr("Sync with OS")
        Theme.Light -> i18n.tr("Light")
        Theme.Dark -> i18n.tr("Dark")
    }
}

@Composable
private fun ToolsSection(state: SettingsViewState.Tools, model: SettingsViewModel.Tools) {
    val i18n = LocalI18n.current
    // Unlike Accounts and Appearance, expanding this section is reported to the model, and the
    // section starts collapsed by default.
    CollapsibleSection(i18n.tr("Tools"), toggleExpanded = model::onSectionExpand) {
        state.updateAllAutomatically?.let {
            BooleanPreference(it.value, i18n.tr("Update all tools automatically"), model::onUpdateAllAutomaticallyChange, enabled = !it.isLocked)
        }
        state.instantRollback?.let { BooleanPreference(it, i18n.tr("Keep the previous version for instant rollback"), model::onInstantRollbackChange) }
        state.createStartMenuShortcuts?.let { BooleanPreference(it, i18n.tr("Create Start menu shortcuts"), model::onCreateStartMenuShortcutsChange) }
        state.createFileAssociations?.let { BooleanPreference(it, i18n.tr("Create file associations"), model::onCreateFileAssociationChange) }
        state.generateShellScripts?.let { BooleanPreference(it, i18n.tr("Generate shell scripts"), model::onGenerateShellScriptsChange) }
        state.installLocation?.let { location ->
            LocationField(i18n.tr("Tools location"), location, model::validateInstallLocation, model::onInstallLocationChange)
        }
        state.shellLaunchersLocation?.let { location ->
            LocationField(i18n.tr("Shell scripts location"), location, model::validateShellScriptsLocation, model::onShellLaunchersLocationChange)
        }
        // Read once, so every disk field below shows the same snapshot of the state.
        val diskUsage = state.diskUsage
        Field(label = { Text(i18n.tr("Download cache")) }) {
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
                SecondaryText(diskUsage.downloadCacheSize.toString())
                // Clean up appears only while the cache holds something, and it stays disabled
                // while a cleanup runs so a second one can't be started.
                if (!diskUsage.isDownloadCacheEmpty) {
                    Link(i18n.tr("Clean up"), enabled = !diskUsage.cleaningDownloadCache, onClick = model::cleanDownloadCache)
                }
            }
        }
        Field(label = { Text(i18n.tr("Previous versions")) }) {
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
                SecondaryText(diskUsage.backupsSize.toString())
                // Remove is hidden when backups take zero bytes and is disabled while removal is
                // in progress.
                if (!diskUsage.backupsSize.isZero) {
                    Link(i18n.tr("Remove"), enabled = !diskUsage.removingPreviousVersions, onClick = model::cleanBackups)
                }
            }
        }
        if (diskUsage.hasLeftovers) {
            Field(label = { Text(i18n.tr("Leftover IDE folders")) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
                    SecondaryText(diskUsage.leftoversSize.toString())
                    Link(i18n.tr("Review"), onClick = model::navigateToLeftoverIDEDirectories)
                }
            }
        }
        if (state.hasFrontendTools) {
            Field(label = { Text(i18n.tr("Client tools")) }) {
                Link(i18n.tr("Review"), onClick = model::navigateToFrontendToolsCleanup)
            }
        }
    }
}

/**
 * A folder setting: the field takes the new path, Apply checks it and hands it on; the check's
 * message shows under the field.
 */
@Composable
private fun LocationField(
    label: String,
    location: SettingsViewState.Location,
    validate: (String) -> String?,
    apply: (String) -> String,
) {
    val i18n = LocalI18n.current
    // Both values are remembered per stored location. When the model reports a new path, the draft
    // resets to that path and any old error clears.
    val text = remember(location.value) { androidx.compose.runtime.mutableStateOf(TextFieldValue(location.value)) }
    val error = remember(location.value) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    Field(label = { Text(label) }, description = error.value) {
        Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
            // Any keystroke clears the previous validation error.
            Input(text.value, { text.value = it; error.value = null }, Modifier.weight(1f), isError = error.value != null)
            // Apply is enabled only while the draft differs from the stored path.
            Button(i18n.tr("Apply"), enabled = text.value.text != location.value) {
                error.value = validate(text.value.text)
                // The string that apply returns replaces the draft. For example, typing "/b" over
                // "/a" and passing validation shows apply("/b"), and once the model reports the
                // new path the remember keys rebuild the draft from it.
                if (error.value == null) text.value = TextFieldValue(apply(text.value.text))
            }
            // Reset is offered only when the stored path differs from the default; it hands the
            // default to apply without calling validate.
            if (location.value != location.defaultValue) {
                Link(i18n.tr("Reset"), onClick = { text.value = TextFieldValue(apply(location.defaultValue)) })
            }
        }
    }
}

/**
 * The proxy fields, shared by the settings page and the proxy steps of onboarding and joining an
 * organization.
 */
@Composable
internal fun ProxySection(state: SettingsViewState.Proxy, model: SettingsViewModel.Proxy, initiallyExpanded: Boolean = false) {
    val i18n = LocalI18n.current
    // initiallyExpanded comes from the caller; the settings page sets it when the Proxy field is
    // highlighted.
    CollapsibleSection(i18n.tr("Proxy"), toggleExpanded = model::onSectionExpand, initiallyExpanded = initiallyExpanded) {
        ProxyFields(state, model)
    }
}

@Composable
internal fun ProxyFields(state: SettingsViewState.Proxy, model: SettingsViewModel.Proxy) {
    val i18n = LocalI18n.current
    Field(label = { Text(i18n.tr("Proxy")) }) {
        // While state.enabled is false the type dropdown is disabled, but the fields below remain
        // visible.
        SelectDropdown(state.availableTypes, { it.localize(i18n) }, model::onProxyTypeChange, enabled = state.enabled) {
            Link(state.type.localize(i18n))
        }
        // The shortcut to the system proxy settings shows only for the System type, and only where
        // the state says those settings can be opened.
        if (state.type == SettingsViewState.Proxy.Type.System && state.systemProxySettingsAvailable) {
            Link(i18n.tr("Open system proxy settings"), onClick = model::openSystemProxySettings)
        }
    }
    // Automatic shows only the configuration URL, HTTP and SOCKS show host, port and credentials,
    // and any other type shows no extra fields.
    when (state.type) {
        SettingsViewState.Proxy.Type.Automatic -> TextField(i18n.tr("Configuration URL"), state.configurationUrl, model::onConfigurationUrlChange)
        SettingsViewState.Proxy.Type.HTTP, SettingsViewState.Proxy.Type.SOCKS -> {
            TextField(i18n.tr("Host"), state.host, model::onHostChange)
            // The port is edited as free text, and the raw string goes to the model.
            TextField(i18n.tr("Port"), state.port, model::onPortChange)
            TextField(i18n.tr("Username"), state.username.orEmpty(), model::onUsernameChange)
            // Launched when the HTTP or SOCKS branch enters composition, so switching to either
            // type triggers it again. It starts the password load while the masked field below
            // renders with whatever value the state holds.
            LaunchedEffect(model) { model.loadPasswordOnce() }
            TextField(i18n.tr("Password"), state.password.orEmpty(), model::onPasswordChange, password = true)
        }
        else -> Unit
    }
    // NotChecked shows no status line, and a failure shows its localized message.
    when (val status = state.status) {
        SettingsViewState.Proxy.ConnectionStatus.Connecting -> SecondaryText(i18n.tr("Checking the connection…"))
        SettingsViewState.Proxy.ConnectionStatus.Valid -> SecondaryText(i18n.tr("Connection successful"))
        is SettingsViewState.Proxy.ConnectionStatus.Failure -> SecondaryText(status.message.localize(i18n))
        SettingsViewState.Proxy.ConnectionStatus.NotChecked -> Unit
    }
}

@Composable
private fun TextField(label: String, value: String, onChange: (String) -> Unit, password: Boolean = false) {
    // The caret stays where typing left it when the text comes back after a pause.
    val selection = remember { androidx.compose.runtime.mutableStateOf(androidx.compose.ui.text.TextRange(value.length)) }
    Field(label = { Text(label) }) {
        Input(
            value = TextFieldValue(value, selection.value),
            onValueChange = { selection.value = it.selection; onChange(it.text) },
            modifier = Modifier.width(30.unit),
            visualTransformation = if (password) androidx.compose.ui.text.input.PasswordVisualTransformation()
            else androidx.compose.ui.text.input.VisualTransformation.None,
        )
    }
}

@Composable
private fun AdvancedSection(state: SettingsViewState.Advanced, model: SettingsViewModel.Advanced) {
    val i18n = LocalI18n.current
    // Starts collapsed, and expansion is reported through the model.
    CollapsibleSection(i18n.tr("Advanced"), toggleExpanded = model::onSectionExpand) {
        state.showInstalledBuild?.let { BooleanPreference(it, i18n.tr("Show the build number of installed tools"), model::onShowInstalledBuildChange) }
        state.allowPatches?.let { BooleanPreference(it, i18n.tr("Download patches for updates"), model::onAllowPatchesChange) }
        state.submitExceptionsAutomatically?.let {
            BooleanPreference(it, i18n.tr("Send error reports automatically"), model::onSubmitExceptionsAutomaticallyChange)
        }
        // The header value is offered only when a header name exists in the state. Its load starts
        // when this block enters composition, and the value is masked like a password.
        state.additionalHeaderName?.let { name ->
            TextField(i18n.tr("Additional request header"), name, model::onAdditionalHeaderNameChange)
            LaunchedEffect(model) { model.loadAdditionalHeaderOnce() }
            TextField(i18n.tr("Header value"), state.additionalHeaderValue.orEmpty(), model::onAdditionalHeaderValueChange, password = true)
        }
        Field(label = { Text(i18n.tr("Log level")) }) {
            // Log levels and HTTP verbosity are listed by their enum names, not translated text.
            SelectDropdown(state.availableLoggingLevels, { it.name }, model::onLoggingLevelChange) { Link(state.loggingLevel.name) }
        }
        Field(label = { Text(i18n.tr("HTTP logging")) }) {
            SelectDropdown(state.availableHttpLoggingVerbosity, { it.name }, model::onHttpLoggingVerbosityChange) {
                Link(state.httpLoggingVerbosity.name)
            }
        }
        state.graphicsApi?.let { api ->
            Field(label = { Text(i18n.tr("Rendering")) }, description = i18n.tr("Takes effect after a restart")) {
                // The options always come from GraphicsApi.AVAILABLE, and a new choice applies
                // only after a restart.
                SelectDropdown(GraphicsApi.AVAILABLE, { it.name }, model::onGraphicsApiChange) { Link(api.name) }
            }
        }
        state.sshExecutableLocations?.let { locations ->
            Field(label = { Text(i18n.tr("SSH executable")) }) {
                // A leading null entry stands for the default executable; for example, two found
                // locations give three options, "Default" followed by both paths, and choosing
                // "Default" passes null to the model.
                SelectDropdown(listOf(null) + locations, { it?.location ?: i18n.tr("Default") }, model::onSshExecutableChange) {
                    Link(state.userSelectedSshExecutable?.location ?: i18n.tr("Default"))
                }
            }
        }
    }
}

@Composable
private fun InternalSettingsSection(state: SettingsViewState.Internal, model: SettingsViewModel.Internal) {
    // This section uses fixed English labels instead of i18n lookups.
    CollapsibleSection("Internal", toggleExpanded = model::onSectionExpand) {
        state.welcome?.let { BooleanPreference(it, "Allow Welcome screen", model::onWelcomeChange) }
        state.showHiddenTools?.let { BooleanPreference(it, "Show hidden tools", model::onShowHiddenToolsChange) }
        state.gateway?.let { BooleanPreference(it, "Enable remote development", model::onGatewayIntegrationChange, subtitle = "Restart required") }
        state.enableDevcontainersIntegration?.let {
            // The dev containers switch is enabled only when gateway is exactly true; null or
            // false both disable it.
            BooleanPreference(it, "Enable dev containers", model::onDevcontainersIntegrationChange, enabled = state.gateway == true)
        }
        state.browserIntegration?.let { BooleanPreference(it, "Register the app in browsers", model::onBrowserIntegrationChange) }
        state.showBandwidthUsage?.let { BooleanPreference(it, "Show bandwidth usage", model::onShowBandwidthUsageChange) }
        state.logTransportMetrics?.let { BooleanPreference(it, "Log metrics of agent calls", model::onLogTransportMetricsChange) }
        state.advancedIDEDirectoryManagementEnabled?.let {
            BooleanPreference(it, "Advanced IDE folder management", model::onAdvancedIDEDirectoryManagementChange)
        }
        state.enableLicenseUI?.let { BooleanPreference(it, "Show licences", model::onEnableLicenseUIChange) }
        state.useModernClientConnectionFlow?.let { BooleanPreference(it, "Modern client connection flow", model::onUseModernClientConnectionFlowChange) }
        state.useSymmetricalAnimatedBorderStyle?.let { BooleanPreference(it, "Symmetrical animated border", model::onAnimatedBorderStyleChange) }
        state.frameFreezeDetectEnabled?.let { BooleanPreference(it, "Detect frame freezes", model::onFrameFreezeDetectChange) }
        state.enableJbidesRdIntegration?.let { BooleanPreference(it, "Remote development integration", model::onEnableJbidesRdIntegration) }
        state.toolFeedSource?.let { source ->
            Field(label = { Text("Tools feed source") }) {
                SelectDropdown(com.jetbrains.toolbox.settings.ToolFeedSource.entries, { it.name }, model::onToolFeedSourceChange) { Link(source.name) }
            }
        }
        state.toolFeedPath?.let { TextField("Feed file", it, model::onToolFeedPathChange) }
        state.toolFeedUrl?.let { TextField("Feed URL", it, model::onToolFeedUrlChange) }
        // Always shown: read from the shared database, not the view model, and written back
        // through it; the frontend process starts while it is on.
        BooleanPreference(
            FrontendSettingsEntity.allowFrontendProcess,
            "Allow frontend process",
            changeDatabase<Boolean> { FrontendSettingsEntity.setAllowFrontendProcess(it) }
        )
        state.aiChatHotkey?.let { HotkeyInput(it, model::onAiChatHotkeyChange, "Quick AI chat hotkey") }
        // The links depend only on the value being non-null, so they show even when it is false.
        state.isStatisticsEnabled?.let {
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                Link("Show unsent statistics", onClick = model::showUnsentStatistics)
                Link("Send statistics now", onClick = model::forceSubmitStatistics)
            }
        }
        Link("Throw an exception", onClick = model::throwException)
    }
}
