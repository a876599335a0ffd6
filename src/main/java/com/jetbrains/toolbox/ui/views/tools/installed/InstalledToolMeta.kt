/*
 * Renders the page of an installed tool from the view model's state, showing a loader while that
 * state is null. A scrollable area holds the about block, the settings section and the action
 * rows, with an optional update footer fixed below it. Clicks call view model methods directly,
 * some through a coroutine scope tied to the composition. Uninstalling takes two steps: the button
 * stores uninstall info in remembered state that feeds the dialog, and confirming clears it, calls
 * uninstall and navigates back. In the settings section, each configuration value becomes a
 * toggle, dropdown or delayed text field whose changes go back to the view model.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.NewOtherVersionsLink
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.UninstallToolDialog
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.settings.components.SelectDropdown
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * An installed tool's page: about (version, links, other versions), its settings (name, updates,
 * launch, VM options, shell script, install location), its logs, the update footer, and reset and
 * uninstall. A tool that is gone leaves the page.
 */
@Composable
fun InstalledToolMeta(viewModel: InstalledToolMetaViewModel) {
    val state by viewModel.state.collectAsState()
    val current = state
    if (current == null) {
        Loader()
        return
    }
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val scope = rememberCoroutineScope()
    // Passed to the uninstall dialog below; the Uninstall button sets it and both dialog callbacks
    // reset it to null.
    var uninstallInfo by remember { mutableStateOf<NewToolUninstallInfo?>(null) }
    View(viewTitle = ViewTitle(notr(current.title))) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(1.unit)) {
            // weight(1f) lets the scrollable part take only the height the footer leaves, so the
            // footer stays visible however long the settings grow.
            VerticalScrollableLayout(Modifier.fillMaxWidth().weight(1f)) {
                current.about?.let { about ->
                    Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
                        ToolIcon(about.icon, size = 4.unit)
                        Column {
                            Text(about.toolName, style = MaterialTheme.typography.h6)
                            SecondaryText("${about.versionName} (${about.buildNumber})")
                        }
                    }
                    ToolLinks(about.links)
                    about.whatsNewInTool?.let { WhatsNewLink(it, displayForUpdate = false) }
                    if (about.otherVersionsAreAvailable) NewOtherVersionsLink(about.toolId, about.toolName)
                }
                current.settings?.let { ToolSettings(it, viewModel) }
                Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                    // These calls run in the remembered scope, which is cancelled when this page
                    // leaves composition.
                    Link(i18n.tr("Show log files"), onClick = { scope.launch { viewModel.showLogFiles() } })
                    // The VM options link appears only when the tool has IntelliJ settings, the
                    // same condition under which the heap size rows are drawn in the settings
                    // section.
                    if (current.settings?.configurationSection?.intellijSettings != null) {
                        Link(i18n.tr("Edit VM options file"), onClick = { scope.launch { viewModel.openVmOptions() } })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                    val settings = current.settings
                    // `isIdle != false` is true when settings are null or idle, so only a known
                    // busy state disables the buttons. Likewise, Uninstall is hidden only when
                    // uninstallation is explicitly disallowed.
                    Button(i18n.tr("Restore default settings"), enabled = settings?.isIdle != false, onClick = viewModel::resetAllSettings)
                    if (settings?.uninstallationAllowed != false) {
                        Button(i18n.tr("Uninstall"), danger = true, enabled = settings?.isIdle != false) {
                            // Stores the raw channel id and title; the resulting recomposition
                            // hands them to the dialog.
                            uninstallInfo = NewToolUninstallInfo(current.channelId.value, current.title)
                        }
                    }
                }
            }
            // takeIf turns a footer that should not be displayed into null, so the row is drawn
            // only when a footer exists and displayFooter is true.
            current.footer?.takeIf { current.displayFooter }?.let { footer ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.unit, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    // While an update runs, progress and Cancel replace the update name, the notes
                    // link, Skip and Update.
                    if (footer.displayProgress) {
                        InstallProgress(footer.installProgress)
                        Button(i18n.tr("Cancel"), onClick = viewModel::cancelUpdate)
                    } else {
                        // When the footer's What's New has no update, orEmpty shows empty text
                        // instead of null.
                        SecondaryText(footer.whatsNewInTool.update?.displayName.orEmpty())
                        if (footer.displayWhatsNewLink) WhatsNewLink(footer.whatsNewInTool, displayForUpdate = true)
                        Button(i18n.tr("Skip"), onClick = viewModel::skipUpdate)
                        Button(i18n.tr("Update"), primary = true, onClick = viewModel::update)
                    }
                }
            }
        }
    }
    // onConfirm clears the info, calls uninstall and then goes back a page; onDismiss only clears
    // the info.
    UninstallToolDialog(
        uninstallInfo,
        canUninstall = { viewModel.canUninstall() },
        onConfirm = {
            uninstallInfo = null
            viewModel.uninstall()
            navigator.back()
        },
        onDismiss = { uninstallInfo = null },
    )
}

/**
 * Draws the settings section. Each row reads one value from the state and writes changes back
 * through a view model callback, and a row appears only when its value is non-null in the state.
 */
@Composable
private fun ToolSettings(settings: InstalledToolSettingsViewState, viewModel: InstalledToolMetaViewModel) {
    val i18n = LocalI18n.current
    // toggleExpanded is a no-op, so collapsing is reported nowhere; the section starts expanded.
    CollapsibleSection(i18n.tr("Settings"), toggleExpanded = {}, initiallyExpanded = true) {
        val config = settings.configurationSection
        TextSetting(i18n.tr("Name"), config.displayName.orEmpty(), viewModel::onCustomNameChanged)
        settings.updateMetadata?.let { update ->
            BooleanPreference(
                update.installUpdatesAutomatically.value, i18n.tr("Install updates automatically"),
                viewModel::onInstallUpdatesAutomatically, enabled = !update.installUpdatesAutomatically.isLocked,
            )
            if (update.updateToOptions.isNotEmpty()) {
                Field(label = { Text(i18n.tr("Update to")) }) {
                    // The selected option is found by matching its order to
                    // selectedUpdateToOption. If none matches, as with orders 1 and 2 and a
                    // selection of 3, the anchor shows empty text and no description.
                    val selected = update.updateToOptions.firstOrNull { it.order == update.selectedUpdateToOption }
                    SelectDropdown(update.updateToOptions, { it.text }, { viewModel.onSelectedUpdateToOption(it.order) }) {
                        Link(selected?.text.orEmpty())
                    }
                    // takeIf skips an empty description, so no blank line is drawn.
                    selected?.description?.takeIf { it.isNotEmpty() }?.let { SecondaryText(it) }
                }
            }
            update.keepUsingVersionName?.let { version ->
                BooleanPreference(update.keepUsingVersionToggle, i18n.tr("Keep using {{version}}", "version" to version), viewModel::onKeepUsingVersionToggle)
            }
        }
        config.runAsAdmin?.let { BooleanPreference(it, i18n.tr("Run as administrator"), viewModel::onRunAsAdministratorValueChanged) }
        config.runInSplitMode?.let { BooleanPreference(it, i18n.tr("Run in split mode"), viewModel::onRunInSplitModeValueChanged) }
        // Each change sends a copy of these settings with one field replaced, so the other fields
        // keep the values from this composition.
        config.intellijSettings?.let { intellij ->
            BooleanPreference(
                intellij.useDefaultVmOptions, i18n.tr("Use the default maximum heap size ({{xmx}})", "xmx" to intellij.defaultXmx),
                { viewModel.onIntellijSettingsChanged(intellij.copy(useDefaultVmOptions = it)) },
                subtitle = intellij.reasonForNoCustomVmOptions,
            )
            if (!intellij.useDefaultVmOptions) {
                TextSetting(i18n.tr("Maximum heap size"), intellij.xmx.orEmpty()) {
                    viewModel.onIntellijSettingsChanged(intellij.copy(xmx = it))
                }
            }
            if (intellij.advancedIDEDirectoryManagementEnabled) {
                // The data folder goes through onDataLocationChanged rather than
                // onIntellijSettingsChanged, though it also sends a full copy.
                TextSetting(i18n.tr("Configuration and data folder"), intellij.dataLocation) {
                    viewModel.onDataLocationChanged(intellij.copy(dataLocation = it))
                }
            }
        }
        // Falls back to the default name when the script has no custom name.
        config.shellScript?.let { script ->
            TextSetting(i18n.tr("Shell script name"), script.name ?: script.defaultName, viewModel::onShellScriptNameChanged)
        }
        settings.installLocation?.let { location ->
            Field(label = { Text(i18n.tr("Install location")) }, description = location.errorMessage) {
                SecondaryText(location.displayPath)
            }
        }
    }
}

/**
 * A text setting, handed on when the field loses its edit (after a short pause in typing).
 */
@Composable
private fun TextSetting(label: String, value: String, onChange: (String) -> Unit) {
    // As on the settings page, the text goes to the view model once typing pauses (its update comes
    // back later), and the caret stays where typing left it.
    var selection by remember { mutableStateOf(TextRange(value.length)) }
    Field(label = { Text(label) }) {
        // Provides the 400 delay only inside this field, leaving the delay of other inputs
        // unchanged.
        CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
            // The text always comes from value, so only the caret is kept locally: an edit stores
            // its selection, then hands on the text. For example, with "abc" and the caret at 1,
            // typing "x" gives "axbc" with the caret at 2, and it stays there when "axbc" comes
            // back.
            Input(TextFieldValue(value, selection), { selection = it.selection; onChange(it.text) }, Modifier.width(30.unit))
        }
    }
}
