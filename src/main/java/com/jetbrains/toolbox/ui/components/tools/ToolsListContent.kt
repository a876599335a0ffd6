/*
 * Lays out the body of the tools list from top to bottom: the filtered installed tools, the
 * subscriptions, then either the tools that can be installed or a message in their place. Whether
 * the last two sections show comes from State flags that the caller computes. A header click
 * writes into the caller's nullable override while filtering, or flips the stored setting in the
 * storage flow otherwise. Rows launch tools, install them or open detail screens through the view
 * model and the navigator. They report progress through the onToolLaunching, onToolLaunched and
 * onToolInstalling callbacks.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.StandardBadges
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.defaultItemContentPadding
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState.ContentMode
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

/**
 * The body of the tools list: the installed tools, then the subscriptions and the tools that can be
 * installed, each of the last two under a header that shows or hides it. While filtering, a header
 * click overrides the filter's choice; otherwise it is stored.
 */
@Composable
internal fun ToolsListContent(
    installedTools: List<InstalledToolViewState>,
    availableSubscriptions: List<SubscriptionViewState>,
    availableTools: List<AvailableToolViewState>,
    filter: String,
    actuallyDisplayAvailableTools: State<Boolean>,
    filteredInstalled: List<InstalledToolViewState>,
    displayAvailableTools: MutableState<Boolean?>,
    scope: CoroutineScope,
    storage: StorageManager,
    availableView: State<DisplayedAvailable>,
    i18n: I18n,
    statisticsManager: StatisticsManager,
    toolsListViewModel: ToolsListViewModel,
    allowReordering: Boolean,
    filtering: Boolean,
    onToolLaunching: () -> Unit,
    onToolLaunched: () -> Unit,
    remoteDevId: DevEnvironmentId?,
    onToolInstalling: () -> Unit,
    currentlyOpening: State<Set<ChannelId>>,
    newUninstallingTool: MutableState<NewToolUninstallInfo?>,
    displayAvailableSubscriptions: MutableState<Boolean?>,
    actuallyDisplayAvailableSubscriptions: State<Boolean>,
    displayLaunch: State<SelfSettings>,
    waitingForTbe: Boolean,
    isAvailableLoading: Boolean,
    connectedToTbe: Boolean,
) {
    // When the filter leaves no installed tool, this section, header included, is skipped; its
    // header has no toggle, so the section is always expanded.
    if (filteredInstalled.isNotEmpty()) {
        // Count indicators show on this header only while filtering, whereas the other two headers
        // always show them.
        SectionHeader(i18n.tr("Installed"), filteredInstalled.size, displayIndicators = filtering)
        // Keying by channel id ties each row's remembered state (menu and focus flags) to its tool
        // when the list is filtered or reordered.
        for (tool in filteredInstalled) key(tool.channelId) {
            // opening is true while this channel is in the set of tools being opened, and the row
            // disables its click while it is.
            InstalledToolItem(tool, toolsListViewModel, i18n, tool.channelId in currentlyOpening.value, newUninstallingTool) { runAs ->
                if (!tool.isEnabled) {
                    // A disabled tool reports an error with its name and version instead of
                    // launching, and neither launch callback runs.
                    toolsListViewModel.showDisabledToolLaunchError(tool.name, tool.version)
                } else {
                    // onToolLaunching runs at once, before the coroutine starts; onToolLaunched is
                    // handed to openTool together with the launch lambda.
                    onToolLaunching()
                    scope.launch {
                        openTool(statisticsManager, FusEnums.UIGenerator.MOUSE, FusEnums.ToolType.INSTALLED, {
                            // The run mode chosen by the click or the menu passes straight
                            // through, and split mode comes from the tool's state.
                            toolsListViewModel.launchTool(tool.channelId, tool.toolId, runAs = runAs, runInSplitMode = tool.runInSplitMode)
                        }, onToolLaunched, remoteDevId, tool.toolId, tool.build)
                    }
                }
            }
        }
    }

    // The subscriptions header and rows appear only when there is at least one subscription.
    if (availableSubscriptions.isNotEmpty()) {
        SectionHeader(i18n.tr("Subscriptions"), availableSubscriptions.size, displayIndicators = true,
            expanded = actuallyDisplayAvailableSubscriptions.value) {
            // While filtering, the click writes the opposite of the value currently in effect; if
            // it is true, the override becomes an explicit false. Otherwise the stored flag is
            // flipped through update, and the override is left as it is.
            if (filtering) displayAvailableSubscriptions.value = !actuallyDisplayAvailableSubscriptions.value
            else storage.storage.update { it.copy(displayAvailableSubscriptions = !it.displayAvailableSubscriptions) }
        }
        // Rows are emitted only while the section is expanded, so collapsing removes them and
        // their remembered state from the composition.
        if (actuallyDisplayAvailableSubscriptions.value) {
            for (subscription in availableSubscriptions) key(subscription.id) {
                // remember inside key gives each subscription its own interaction source, which it
                // keeps while its id stays in the list.
                SubscriptionContent(subscription, remember { MutableInteractionSource() }, Modifier)
            }
        }
    }

    when {
        // The first matching branch wins: waitingForTbe comes before loading, loading before the
        // prohibition, and the prohibition before the empty-list check.
        waitingForTbe -> TbeWarning()
        isAvailableLoading -> ToolsLoadingMessage()
        // When installation is prohibited nothing is drawn here, not even a header.
        availableView.value is DisplayedAvailable.InstallationProhibited -> Unit
        // An empty list draws nothing while filtering; otherwise a warning is shown, and it is
        // given connectedToTbe.
        availableTools.isEmpty() -> if (!filtering) NoAvailableToolsWarning(connectedToTbe)
        else -> {
            SectionHeader(i18n.tr("Available"), availableTools.size, displayIndicators = true,
                expanded = actuallyDisplayAvailableTools.value,
                new = availableTools.any { it.freshnessPeriod?.isFresh() == true }) {
                // The same toggle rule as for subscriptions, applied to the available-tools flags.
                if (filtering) displayAvailableTools.value = !actuallyDisplayAvailableTools.value
                else storage.storage.update { it.copy(displayAvailableTools = !it.displayAvailableTools) }
            }
            if (actuallyDisplayAvailableTools.value) {
                // Rows are keyed by tool id, so each row keeps its own effects and state while
                // that tool stays listed.
                for (tool in availableTools) key(tool.toolId) {
                    AvailableToolItem(tool, toolsListViewModel, i18n, remoteDevId, onToolInstalling)
                }
            }
        }
    }
}

/**
 * A section's title and count; with [onToggle] a click shows or hides the section.
 */
@Composable
private fun SectionHeader(
    title: String,
    count: Int,
    displayIndicators: Boolean,
    expanded: Boolean = true,
    new: Boolean = false,
    onToggle: (() -> Unit)? = null,
) {
    // Without onToggle the header gets neither a click handler nor a marker, as the installed
    // section's header shows.
    val clickable = if (onToggle != null) Modifier.clickable(onClick = onToggle) else Modifier
    ColumnHeader(count, displayIndicators, clickable.padding(defaultItemContentPadding), new) {
        // The marker includes its trailing space and goes before the title; a collapsed section
        // reads "▸ Available", and a header without a toggle shows just the title.
        val marker = when {
            onToggle == null -> ""
            expanded -> "▾ "
            else -> "▸ "
        }
        Text(marker + title, style = MaterialTheme.typography.h3)
    }
}

/**
 * The "new tools" mark beside the available tools' header.
 */
@Composable
internal fun newToolsTooltip() = StandardBadges.New()

/**
 * An installed tool: a click opens it; its title, badges and version or state, then its update
 * button and menu.
 */
@Composable
private fun InstalledToolItem(
    tool: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    i18n: I18n,
    opening: Boolean,
    newUninstallingTool: MutableState<NewToolUninstallInfo?>,
    onLaunch: (RunAsMode) -> Unit,
) {
    // The gateway flag decides whether InstalledToolControls offers Quit and Force quit.
    val gateway = LocalGatewayIntegration.current
    // The license UI flag is collected as state and passed to the badges.
    val licenseUIEnabled = toolsListViewModel.licenseUIEnabled.collectAsState()
    // The menu flag is remembered per row and shared with the controls and menu, which open and
    // close it.
    val menuExpanded = remember { mutableStateOf(false) }
    // The focus flag lets only the focused row register the update hotkey in
    // InstalledToolControls.
    val isFocused = remember { mutableStateOf(false) }
    // onFocusChanged uses hasFocus, so focus on any child counts as the row being focused; a click
    // launches with the default run mode only if the tool can run, is idle and is not opening, and
    // otherwise onClick is null.
    LargeItem(
        modifier = Modifier.testTag(ToolsListTestTags.installedToolTestTag(tool.name)).onFocusChanged { isFocused.value = it.hasFocus },
        onClick = if (tool.canRun && tool.isIdle && !opening) ({ onLaunch(tool.runAsModes.default) }) else null,
        icon = { size -> ToolIcon(tool.icon, size = size, enabled = tool.isEnabled) },
        title = {
            Row(horizontalArrangement = Arrangement.spacedBy(0.5.unit), verticalAlignment = Alignment.CenterVertically) {
                // The title and the badges are functional objects called with an empty Modifier.
                ToolTitleContent(tool, i18n)(Modifier)
                ToolBadgesContent(tool, licenseUIEnabled)(Modifier)
            }
        },
        description = { ToolStatusLine(tool, toolsListViewModel, i18n, opening) },
        actions = {
            InstalledToolControls(
                tool, toolsListViewModel, i18n, gateway, isFocused,
                { mode, _ -> onLaunch(mode) },
                { info -> newUninstallingTool.value = info },
                menuExpanded,
                { info -> toolsListViewModel.install(info.toolId, info.toolName, info.stableVersionName, info.latestBuildNumber, isUnmanaged = true) },
            )(this)
        },
    )
}

/**
 * The version of an idle tool, or what the tool is busy with: its status, progress and Cancel.
 */
@Composable
private fun ToolStatusLine(tool: InstalledToolViewState, toolsListViewModel: ToolsListViewModel, i18n: I18n, opening: Boolean) {
    // Active and delayed statuses continue to the status row below; the pending modes show their
    // text, and NoContent shows the version, each through an early return.
    val status = when (val mode = tool.description.mode) {
        is ContentMode.ActiveStatus -> mode.state
        is ContentMode.DelayedActiveStatus -> mode.state
        is ContentMode.PendingStatus -> return SecondaryText(mode.status)
        is ContentMode.PendingUpdateTooltip -> return SecondaryText(mode.text)
        // The opening variant is used while this tool's channel is among those being opened.
        ContentMode.NoContent -> return if (opening) ToolVersion.Opening(tool.description) else ToolVersion.Default(tool.description)
    }
    // The status title is observable on its own, so the text can change while the mode stays the
    // same.
    val title = status.title.collectAsState()
    Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
        // weight with fill = false lets a long title shrink to leave room for Cancel without
        // stretching a short one.
        SecondaryText(title.value, Modifier.weight(1f, fill = false))
        // Cancel appears only for cancellable statuses and cancels by channel id.
        if (status.isCancellable) Link(i18n.tr("Cancel"), onClick = { toolsListViewModel.cancel(tool.channelId) })
    }
    // The progress bar appears only when the status has progress; its value is collected
    // separately, so each update redraws the bar with the new fraction.
    status.progress?.let { progress ->
        val value = progress.value.collectAsState()
        LinearProgressIndicator(value.value, Modifier.fillMaxWidth().padding(top = 0.5.unit))
    }
}

/**
 * A tool that can be installed: a click opens its page, Install installs its stable version.
 */
@Composable
private fun AvailableToolItem(
    tool: AvailableToolViewState,
    toolsListViewModel: ToolsListViewModel,
    i18n: I18n,
    remoteDevId: DevEnvironmentId?,
    onToolInstalling: () -> Unit,
) {
    val navigator = LocalNavigator.current
    // A null freshness period means the tool is not fresh, so it gets neither the New badge nor
    // the reveal effect.
    val fresh = tool.freshnessPeriod?.isFresh() == true
    // A fresh tool counts as seen once it has been listed.
    if (fresh) LaunchedEffect(tool.toolId) { toolsListViewModel.revealed(tool.toolId) }
    // A click anywhere on the row opens the tool's page; the Install button is a separate action.
    LargeItem(
        onClick = { navigator.navigate(Screen.NewAvailableTool(remoteDevId, tool.toolId, tool.name)) },
        icon = { size -> ToolIcon(tool.icon, size = size) },
        title = {
            Row(horizontalArrangement = Arrangement.spacedBy(0.5.unit), verticalAlignment = Alignment.CenterVertically) {
                ItemTitle(tool.name)
                if (fresh) StandardBadges.New()
            }
        },
        description = { SecondaryText(tool.description) },
        actions = {
            Button(i18n.tr("Install")) {
                // A managed install (isUnmanaged = false) with the stable version name and latest
                // build number, unlike the unmanaged install that an installed row's controls
                // request; the caller is told through onToolInstalling afterwards.
                toolsListViewModel.install(tool.toolId, tool.name, tool.stableVersionName, tool.latestBuildNumber, isUnmanaged = false)
                onToolInstalling()
            }
        },
    )
}

