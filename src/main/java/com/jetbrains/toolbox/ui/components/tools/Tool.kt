/*
 * Shared parts of tool rows: checks and texts for renamed tools, the help popup beside a title,
 * the update-failure mark, the two badge rows, the installed tool's action menu and the
 * subscription tile. Every renaming helper forwards to one object, and the help link is the same
 * constant for every tool. The menu reads i18n, the navigator and the remote environment id from
 * composition locals, then builds only the entries that the tool's view state allows, always in
 * the same order. The subscription tile turns hover into a description colour and hands it down as
 * a State object, so the colour is read where the description is drawn.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.StandardBadges
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Where the renamed tools' title icon and badge lead.
 */
private const val RENAMING_HELP_URL = "https://jb.gg/phycharm-single-product"

/**
 * Overloads for available and installed tools; each forwards the tool's state to the renaming
 * object, which makes the decision.
 */
internal fun isToolTitleIconVisible(tool: AvailableToolViewState) = PyCharmRenaming.isToolTitleIconVisible(tool)

internal fun isToolTitleIconVisible(toolState: InstalledToolViewState) = PyCharmRenaming.isToolTitleIconVisible(toolState)

/**
 * The tooltip for an available tool's title icon depends only on I18n, while the installed
 * overload below also receives the tool's state.
 */
internal fun toolTitleIconTooltipText(tool: AvailableToolViewState, i18n: I18n) = PyCharmRenaming.getAvailableToolTitleIconTooltipText(i18n)

internal fun toolTitleIconTooltipText(toolState: InstalledToolViewState, i18n: I18n) =
    PyCharmRenaming.getInstalledToolTitleIconTooltipText(toolState, i18n)

/**
 * Both overloads return the one help link constant, whatever tool is given.
 */
@Suppress("UNUSED_PARAMETER")
internal fun helpUrl(tool: AvailableToolViewState) = RENAMING_HELP_URL

@Suppress("UNUSED_PARAMETER")
internal fun helpUrl(tool: InstalledToolViewState) = RENAMING_HELP_URL

/**
 * The same delegation as above, answering whether the tool counts as renamed.
 */
internal fun isRenamed(tool: AvailableToolViewState) = PyCharmRenaming.isRenamed(tool)

internal fun isRenamed(toolState: InstalledToolViewState) = PyCharmRenaming.isRenamed(toolState)

/**
 * The help icon beside a tool's title: a click opens [popupTitle] over [popupText] (tagged text,
 * its links open in the browser).
 */
@Composable
internal fun ToolTitleContextHelp(popupText: String, popupTitle: String) {
    // Whether the popup is open lives in remembered local state, so each help icon opens on its
    // own and the flag survives recomposition.
    var expanded by remember { mutableStateOf(false) }
    // ContextHelp only reports open and close requests through the two callbacks; this function
    // owns the flag and flips it.
    ContextHelp(expanded, { expanded = true }, { expanded = false }, {
        Column(verticalArrangement = Arrangement.spacedBy(0.5.unit)) {
            // The title is set in h4 above the tagged body, with half a unit between them.
            Text(popupTitle, style = MaterialTheme.typography.h4)
            TaggedText(popupText)
        }
    })
}

/**
 * Why the last automatic update of a tool failed: a red mark among the tool's actions, the reason
 * its tooltip, so that the row keeps the tool's name, version and Update button.
 */
@Composable
internal fun ToolUpdateFailedNotice(message: LocalizableString) {
    // The message is localised on each composition with the ambient I18n, and the whole mark is
    // the tooltip's hover area.
    TooltipArea(message.localize(LocalI18n.current)) {
        // The red content colour applies only inside this block, so the surrounding actions keep
        // their colours.
        WithContentColor(CrystalPalette.Statuses.red) {
            // A bold exclamation mark with half a unit of side padding keeps the notice small
            // enough to sit among the row's actions.
            Text("!", Modifier.padding(horizontal = 0.5.unit), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.body2)
        }
    }
}

/**
 * The badges of an installed tool.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ToolBadgesRow(
    modifier: Modifier,
    showRunning: Boolean,
    showOutdated: Boolean,
    showLicenseBadge: Boolean,
    showRenamed: Boolean,
    showUnmanaged: Boolean,
    showTruncated: Boolean,
    sourceForFus: FusFieldDescriptions.UIToolAction.() -> Unit,
) {
    val i18n = LocalI18n.current
    // Badges appear left to right in this fixed order, each only when its flag is set; with every
    // flag false the row is still laid out with the modifier but stays empty.
    Row(modifier, Arrangement.spacedBy(0.5.unit), Alignment.CenterVertically) {
        // Running and Outdated are plain text badges, unlike Licensed, Unmanaged and the renamed
        // badge, which use their own components.
        if (showRunning) StandardBadgesText(i18n.tr("Running"))
        if (showOutdated) StandardBadgesText(i18n.tr("Outdated"))
        if (showLicenseBadge) StandardBadges.Licensed()
        // toolIsInstalled = true picks the installed wording of the renamed tooltip; the row for
        // tools that can be installed passes false.
        if (showRenamed) StandardBadges.UnifiedProduct(tooltipText = PyCharmRenaming.getBadgeTooltipText(i18n, toolIsInstalled = true))
        if (showUnmanaged) StandardBadges.Unmanaged()
    }
}

/**
 * The badges of a tool that can be installed.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ToolBadgesRow(
    badgesRowModifier: Modifier,
    isNew: Boolean,
    isLicensed: Boolean,
    isRenamed: Boolean,
    isOffline: Boolean,
    isManaged: Boolean,
    reportUiAction: (FusFieldDescriptions.UIToolAction) -> Unit,
) {
    val i18n = LocalI18n.current
    // Same layout as the installed row, with its own fixed order: New, Licensed, renamed, Offline,
    // Managed.
    Row(badgesRowModifier, Arrangement.spacedBy(0.5.unit), Alignment.CenterVertically) {
        if (isNew) StandardBadges.New()
        if (isLicensed) StandardBadges.Licensed()
        if (isRenamed) StandardBadges.UnifiedProduct(tooltipText = PyCharmRenaming.getBadgeTooltipText(i18n, toolIsInstalled = false))
        // Offline and Managed are plain text badges built by StandardBadgesText.
        if (isOffline) StandardBadgesText(i18n.tr("Offline"))
        if (isManaged) StandardBadgesText(i18n.tr("Managed"))
    }
}

/**
 * The text badge used by both rows, drawn with the palette's secondary-text and hover colours.
 */
@Composable
private fun StandardBadgesText(text: String) =
    com.jetbrains.toolbox.ui.components.Badge(
        CrystalPalette.General.secondaryText.current,
        CrystalPalette.General.hover.current,
    ) { com.jetbrains.toolbox.ui.components.BadgeText(text) }

/**
 * The menu of an installed tool: opening it in the other mode, its settings and other versions,
 * rolling it back to the build kept in the backup, its logs, quitting it and uninstalling it.
 */
@Composable
internal fun InstalledToolMenu(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    onLaunchRequest: (RunAsMode, Boolean) -> Unit,
    onUninstallRequest: (NewToolUninstallInfo) -> Unit,
    quitAction: (() -> Unit)?,
    forceQuitAction: (() -> Unit)?,
    contextMenuExpandedState: MutableState<Boolean>,
    onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit,
) {
    // The three composition locals are read once per composition, and the click lambdas below
    // capture those values.
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val remoteDevId = LocalRemoteEnvironmentId.current
    // Entries are added in menu order, and each optional one is added only when the view state
    // allows it; Show logs is added every time, so the menu holds at least one entry.
    val items = buildList {
        // fromMenu is the run mode offered in the menu, and null means no such entry; when canRun
        // is false the entry is shown but disabled rather than hidden.
        toolState.runAsModes.fromMenu?.let { mode ->
            val text = if (mode == RunAsMode.RunAsAdministrator) i18n.tr("Run as Administrator") else i18n.tr("Run as user")
            add(toolMenuItem(text, enabled = toolState.canRun) { onLaunchRequest(mode, false) })
        }
        if (toolState.settingsAvailable) add(toolMenuItem(i18n.tr("Settings")) {
            // The settings screen gets the channel, tool id, build, name and version as they are
            // when the menu is built.
            navigator.navigate(Screen.InstalledToolMeta(remoteDevId, InstalledToolData(toolState.channelId, toolState.toolId, toolState.build, toolState.name, toolState.version)))
        })
        if (toolState.otherVersionsAreAvailable) add(toolMenuItem(i18n.tr("Other versions")) {
            navigator.navigate(Screen.NewToolVersions(remoteDevId, toolState.toolId, toolState.name))
        })
        // Present only while the view state carries a downgrade item, whose display name replaces
        // {{version}} in the label.
        toolState.downgradeItem?.let { add(toolMenuItem(i18n.tr("Roll back to {{version}}", "version" to it.displayName)) {
            toolsListViewModel.downgrade(toolState.channelId)
        }) }
        if (toolState.hasWhatsNew) add(toolMenuItem(i18n.tr("What's new")) {
            // displayForUpdate = false opens the notes for browsing, not as part of an update.
            val tool = InstalledToolViewState.WhatsNewInToolViewState(toolState.toolId, toolState.name, toolState.channelId, toolState.version, toolState.build, null)
            navigator.navigate(Screen.WhatsNewInInstalledTool.create(tool, displayForUpdate = false, remoteDevId))
        })
        add(toolMenuItem(i18n.tr("Show logs")) { toolsListViewModel.showLogs(toolState.channelId) })
        // Quit and Force quit appear only when the caller passes those actions, and
        // InstalledToolControls passes them only in gateway mode; Force quit is marked unsafe.
        quitAction?.let { add(toolMenuItem(i18n.tr("Quit"), onClick = it)) }
        forceQuitAction?.let { add(toolMenuItem(i18n.tr("Force quit"), unsafe = true, onClick = it)) }
        // Uninstall is listed whenever it is allowed but enabled only while the tool is idle; the
        // click only passes the channel id and name to the callback, which decides what happens
        // next.
        if (toolState.isUninstallationAllowed) add(toolMenuItem(i18n.tr("Uninstall"), enabled = toolState.isIdle, unsafe = true) {
            onUninstallRequest(NewToolUninstallInfo(toolState.channelId.value, toolState.name))
        })
    }
    // The expanded flag is the caller's MutableState, so the caller can read or change whether the
    // menu is open.
    ItemMenu(i18n.tr("Tool actions"), items, contextMenuExpandedState)
}

/**
 * The actions at the end of an installed tool's row.
 */
@Composable
internal fun InstalledToolActions(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    onLaunchRequest: (RunAsMode, Boolean) -> Unit,
    onUninstallRequest: (NewToolUninstallInfo) -> Unit,
    quitAction: (() -> Unit)?,
    forceQuitAction: (() -> Unit)?,
    contextMenuExpandedState: MutableState<Boolean>,
    onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit,
) = InstalledToolMenu(toolState, toolsListViewModel, onLaunchRequest, onUninstallRequest, quitAction, forceQuitAction,
    contextMenuExpandedState, onInstallUnmanagedRequest)

/**
 * The label serves both as the visible text and as the accessible content, so screen readers
 * announce what is shown.
 */
private fun toolMenuItem(text: String, enabled: Boolean = true, unsafe: Boolean = false, onClick: () -> Unit) =
    MenuItem(enabled = enabled, unsafe = unsafe, onClick = onClick, accessibleContent = text, content = { Text(text) })

/**
 * How the background of a subscription moves while the subscription is hovered.
 */
internal fun <T> subscriptionAnimation(): AnimationSpec<T> = tween(durationMillis = 400, easing = FastOutSlowInEasing)

/**
 * A subscription's background image.
 */
@Composable
internal fun SubscriptionBackground(image: ImageData, containerModifier: Modifier, imageModifier: Modifier) {
    // The two modifiers apply separately: the container modifier to the Box and the image modifier
    // to the image inside it.
    Box(containerModifier) { ImageFromData(image, imageModifier) }
}

/**
 * A subscription: its icon, name and description; the description brightens while hovered.
 */
@Composable
internal fun SubscriptionContent(
    subscription: SubscriptionViewState,
    interactionSource: MutableInteractionSource,
    itemModifier: Modifier,
) {
    val i18n = LocalI18n.current
    // Hover is read from the caller's interaction source, which the hoverable modifier on the row
    // below feeds.
    val hovered by interactionSource.collectIsHoveredAsState()
    // rememberUpdatedState keeps one State object across recompositions and only updates its
    // value, so the child always holds the same reference yet reads the current colour: primary
    // text while hovered, secondary otherwise.
    val descriptionColor = rememberUpdatedState(
        if (hovered) CrystalPalette.General.primaryText.current else CrystalPalette.General.secondaryText.current
    )
    // hoverable sits on the whole row, so hovering over the icon brightens the description too.
    Row(
        itemModifier.fillMaxWidth().hoverable(interactionSource).padding(horizontal = 1.5.unit, vertical = 1.unit),
        Arrangement.spacedBy(1.unit),
        Alignment.CenterVertically,
    ) {
        ToolIcon(subscription.icon, size = 4.unit)
        // weight(1f) gives the text column the width left after the 4-unit icon and the 1-unit
        // gap.
        Column(Modifier.weight(1f)) { SubscriptionNameAndDescription(subscription, descriptionColor, i18n)(this) }
    }
}
