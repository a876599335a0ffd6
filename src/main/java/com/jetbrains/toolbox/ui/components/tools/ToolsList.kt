/*
 * Builds the tools list screen from the view model's state flows for installed tools, available
 * subscriptions, available tools and the currently opening tool. It filters each by the search
 * text and either shows a placeholder or hands everything to ToolsListContent inside a scrollable
 * column. Whether the subscriptions and available-tools sections show comes from a per-filter
 * override (set while filtering) or else from the stored setting. The measured viewport size and
 * the scroll state are passed down through composition locals. A mutable uninstall-request state
 * is shared with the content, and the uninstall dialog drawn after the list clears it. The helpers
 * supply loading and warning texts, a counted column header, a vertical stacking layout and
 * openTool, which logs statistics, starts a launch, waits, then runs a follow-up callback.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.UninstallToolDialog
import com.jetbrains.toolbox.ui.components.layout.defaultItemContentPadding
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.viewmodel.rankedByMatch
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.defaultTabHeight
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * How long openTool suspends between starting a launch and calling afterLaunch; it reuses the
 * animation library's resettable-state timeout.
 */
private val openingStateDuration = RESETTABLE_STATE_TIMEOUT

/**
 * Has no usable default: reading it outside a provider throws through error(), so only content
 * under ToolsList's CompositionLocalProvider may read it.
 */
internal val LocalViewportSize = compositionLocalOf<IntSize> { error("Missing viewport size") }
internal val LocalViewportScrollState = compositionLocalOf<ScrollState> { error("Missing viewport scroll state") }

/**
 * An empty filter turns off the filter-driven overrides below; allowReordering and the three
 * callbacks are only passed on to ToolsListContent.
 */
@Composable
fun ToolsList(
    toolsListViewModel: ToolsListViewModel,
    filter: String = "",
    scrollState: ScrollState = rememberScrollState(),
    onToolLaunching: () -> Unit = {},
    onToolLaunched: () -> Unit = {},
    onToolInstalling: () -> Unit = {},
    allowReordering: Boolean = true
) {
    val statisticsManager = LocalStatisticsManager.current
    val storage = LocalStorageManager.current
    val density = LocalDensity.current.density
    val i18n = LocalI18n.current
    // Holds the whole settings state, not a single flag; ToolsListContent receives it under this
    // name.
    val displayLaunch = LocalSettingsManager.current.settings.collectAsState()

    val installedView = toolsListViewModel.installed.collectAsState()
    val installedTools = installedView.value.tools
    val availableSubscriptions = toolsListViewModel.availableSubscriptions.collectAsState()

    val availableView = toolsListViewModel.available.collectAsState()
    val currentlyOpening = toolsListViewModel.currentlyOpening.collectAsState()

    // These loading flags matter only when nothing is left to show, where they choose between the
    // loading and the "no tools" placeholders.
    val isInstalledLoading = installedView.value is DisplayedInstalledTools.StillLoading
    val isAvailableLoading = availableView.value is DisplayedAvailable.StillLoading

    // Viewport size in pixels divided by density, refreshed on every global positioning of the
    // column; it stays IntSize.Zero until the first layout.
    val contentSize = remember { mutableStateOf(IntSize.Zero) }

    val scope: CoroutineScope = rememberCoroutineScope()

    val filtering = filter.isNotEmpty()

    val filteredInstalled = installedTools.filter { it.matches(filter) }
    val availableSubscriptionsValue = availableSubscriptions.value
    // Subscriptions still loading count as no matches rather than blocking the list.
    val filteredAvailableSubscriptions = when (availableSubscriptionsValue) {
        is DisplayedAvailableSubscriptions.Loading -> emptyList()
        is DisplayedAvailableSubscriptions.Subscriptions -> availableSubscriptionsValue.subscriptions.filter { s -> s.matches(filter, i18n) }
    }
    val availableValue = availableView.value
    // Any state other than Tools (loading, waiting for TBE and so on) gives an empty list before
    // ranking by the filter.
    val availableTools = ((availableValue as? DisplayedAvailable.Tools)?.tools ?: emptyList()).rankedByMatch(filter)
    // True only once tools have arrived and report a TBE connection; every other state reads as
    // false.
    val connectedToTbe = availableValue is DisplayedAvailable.Tools && availableValue.connectedToTbe
    val waitingForTbe = availableView.value is DisplayedAvailable.WaitingForTbe

    // Waiting for TBE keeps the list alive even with no entries; otherwise an all-empty result
    // shows the loading message if either source is still loading, and "No tools found" if neither
    // is.
    if (filteredInstalled.isEmpty() && filteredAvailableSubscriptions.isEmpty() && availableTools.isEmpty() && !waitingForTbe) {
        if (!isInstalledLoading && !isAvailableLoading) NoToolsMessage() else LoadingMessage()
        return
    }

    // While filtering, available subscriptions are shown only if some of them match;
    // otherwise the stored setting decides
    val storageState = storage.storage.collectAsState()
    // Keyed on the filter and the match count, so the override is rebuilt when either changes.
    // Example: filter "go" with two matching subscriptions gives true, no matches gives false, and
    // clearing the filter gives null, which defers to storage.
    val displayAvailableSubscriptions = remember(filter, filteredAvailableSubscriptions.size) {
        mutableStateOf(if (filtering) filteredAvailableSubscriptions.isNotEmpty() else null)
    }
    // Resolves the override-or-stored choice again on every recomposition; the raw override state
    // also goes to ToolsListContent alongside this value.
    val actuallyDisplayAvailableSubscriptions = rememberUpdatedState(
        displayAvailableSubscriptions.value ?: storageState.value.displayAvailableSubscriptions
    )

    // The same applies to available tools, using their own stored setting
    val displayAvailableTools = remember(filter, availableTools.size) {
        // Same rule as for subscriptions, keyed on the ranked tool count.
        mutableStateOf(if (filtering) availableTools.isNotEmpty() else null)
    }
    val actuallyDisplayAvailableTools = rememberUpdatedState(
        displayAvailableTools.value ?: storageState.value.displayAvailableTools
    )

    // Pending uninstall request shared with ToolsListContent; all three dialog callbacks below set
    // it back to null.
    var newUninstallingTool = remember { mutableStateOf<NewToolUninstallInfo?>(null) }
    ScrollableColumn(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { p ->
                contentSize.value = p.size / density
            },
        PaddingValues(),
        scrollState = scrollState,
    ) {
        val remoteDevId = LocalRemoteEnvironmentId.current
        // Gives every descendant of the list the current viewport size and the same ScrollState
        // the column uses.
        CompositionLocalProvider(LocalViewportSize provides contentSize.value, LocalViewportScrollState provides scrollState) {

            ToolsListContent(
                installedTools = installedTools,
                availableSubscriptions = filteredAvailableSubscriptions,
                availableTools = availableTools,
                filter = filter,
                actuallyDisplayAvailableTools = actuallyDisplayAvailableTools,
                filteredInstalled = filteredInstalled,
                displayAvailableTools = displayAvailableTools,
                scope = scope,
                storage = storage,
                availableView = availableView,
                i18n = i18n,
                statisticsManager = statisticsManager,
                toolsListViewModel = toolsListViewModel,
                allowReordering = allowReordering,
                filtering = filtering,
                onToolLaunching = onToolLaunching,
                onToolLaunched = onToolLaunched,
                remoteDevId = remoteDevId,
                onToolInstalling = onToolInstalling,
                currentlyOpening = currentlyOpening,
                newUninstallingTool = newUninstallingTool,
                displayAvailableSubscriptions = displayAvailableSubscriptions,
                actuallyDisplayAvailableSubscriptions = actuallyDisplayAvailableSubscriptions,
                displayLaunch = displayLaunch,
                waitingForTbe = waitingForTbe,
                isAvailableLoading = isAvailableLoading,
                connectedToTbe = connectedToTbe,
            )
        }
    }
    // Drawn after the list, so that it lies over it.
    UninstallToolDialog(
        newUninstallingTool.value,
        {
            val info = newUninstallingTool.value
            if (info != null) {
                // A null answer from canUninstall counts as Success, and so does having no pending
                // tool.
                toolsListViewModel.canUninstall(ChannelId(info.channelId)) ?: UninstallResult.Success
            } else UninstallResult.Success
        },
        {
            // Reads the pending tool at click time; uninstall runs only if one is still set, yet
            // the request is cleared in both cases.
            val info = newUninstallingTool.value
            if (info != null) {
                toolsListViewModel.uninstall(ChannelId(info.channelId))
            }
            newUninstallingTool.value = null
        },
        {
            // Dismissing drops the request without any uninstall call.
            newUninstallingTool.value = null
        }
    )
}

/**
 * Loader with a fixed text about loading the organization's tools, padded like a list item and
 * pinned top-start.
 */
@Composable
internal fun TbeWarning() {
    val i18n = LocalI18n.current

    Box(
        modifier = Modifier.padding(defaultItemContentPadding),
        contentAlignment = Alignment.TopStart
    ) {
        Loader {
            SecondaryText(i18n.tr("Loading tools available for your organization…"))
        }
    }
}

@Composable
internal fun ToolsLoadingMessage() {
    val i18n = LocalI18n.current
    Box(
        modifier = Modifier.padding(defaultItemContentPadding),
        contentAlignment = Alignment.TopStart
    ) {
        Loader {
            SecondaryText(i18n.tr("Loading available tools…"))
        }
    }
}

/**
 * The wording names the organization only when connectedToTbe is true.
 */
@Composable
internal fun NoAvailableToolsWarning(connectedToTbe: Boolean) {
    val i18n = LocalI18n.current
    val warningText =
        if (connectedToTbe) i18n.tr("No other tools are currently available for your organization")
        else i18n.tr("No other tools are currently available")
    Box(
        modifier = Modifier.padding(defaultItemContentPadding),
        contentAlignment = Alignment.TopStart
    ) {
        SecondaryText(warningText)
    }
}

@Composable
private fun NoToolsMessage() {
    val i18n = LocalI18n.current
    NoContent(i18n.tr("No tools found"))
}

/**
 * Fills the space and centres the loader; the bottom padding of one tab height lifts the centre
 * point up by that height.
 */
@Composable
private fun LoadingMessage() {
    val i18n = LocalI18n.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = defaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Loader {
            SecondaryText(i18n.tr("Loading…"))
        }
    }
}

/**
 * The count fades in with displayIndicators. The "new" tooltip needs both displayIndicators and
 * new, so new alone never shows it.
 */
@Composable
internal fun ColumnHeader(
    count: Int,
    displayIndicators: Boolean,
    modifier: Modifier = Modifier,
    new: Boolean = false,
    content: @Composable () -> Unit
) {
    val i18n = LocalI18n.current
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        content()
        FastFadeInOut(displayIndicators) {
            Row(verticalAlignment = Alignment.Top) {
                Spacer(Modifier.width(0.75.unit))
                Text(text = count.toString())
            }
        }
        FastFadeInOut(displayIndicators && new) {
            Row(verticalAlignment = Alignment.Top) {
                Spacer(Modifier.width(1.unit))
                TooltipArea(i18n.tr("New tools launched")) { newToolsTooltip() }
            }
        }
    }
}

/**
 * Measures every root node of content with the parent's constraints and stacks them top to bottom.
 * The result is as wide as the widest node and as tall as their sum. Example: nodes of 100x20 and
 * 80x30 give a 100x50 layout, with the second node placed at y=20.
 */
@Composable
internal fun withSubcomposition(compositionSlotId: Any = "withSubcomposition", content: @Composable () -> Unit) {
    SubcomposeLayout { constraints ->
        // Measures the content in its own subcomposition and stacks the results vertically
        val placeables = subcompose(compositionSlotId, content).map { it.measure(constraints) }

        val maxSize = placeables.fold(IntSize.Zero) { acc, placeable ->
            IntSize(max(acc.width, placeable.width), acc.height + placeable.height)
        }

        // Advanced only after each placement, so every node starts where the one before it ends.
        var nextPosition = IntOffset.Zero
        layout(maxSize.width, maxSize.height) {
            placeables.forEach {
                it.placeRelative(nextPosition)
                nextPosition += IntOffset(0, it.height)
            }
        }
    }
}

/**
 * Truncates toward zero. Example: 301 px at density 2.0 gives 150.
 */
private operator fun IntSize.div(f: Float): IntSize =
    IntSize((width / f).toInt(), (height / f).toInt())

/**
 * Logs a LAUNCH event, plus a remote-tool click when remoteEnvId is set, then starts the launch.
 * It suspends for openingStateDuration and then calls afterLaunch. It returns the launch's
 * Deferred without awaiting it. If the caller is cancelled during the delay, afterLaunch is
 * skipped and nothing is returned, but the launch has already started.
 */
internal suspend fun openTool(
    statisticsManager: StatisticsManager,
    eventGenerator: FusEnums.UIGenerator,
    eventType: FusEnums.ToolType,
    launch: () -> Deferred<Unit>,
    afterLaunch: () -> Unit,
    remoteEnvId: DevEnvironmentId?,
    toolType: ApplicationType,
    toolBuild: BuildNumber
): Deferred<Unit> {
    statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
        action = FusEnums.UIAction.LAUNCH
        generator = eventGenerator
        type = eventType
    }
    if (remoteEnvId != null) {
        statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteToolClick) {
            pluginId = remoteEnvId.providerId.id
            environmentId = remoteEnvId.environmentId
            product = toolType
            build = toolBuild
        }
    }

    val deferred = launch()
    delay(openingStateDuration)
    afterLaunch()
    return deferred
}

/**
 * An installed tool matches when its name, version or build text matches the filter.
 */
private fun InstalledToolViewState.matches(value: String) =
    name.valueMatches(value) || version.valueMatches(value) || build.toString().valueMatches(value)

/**
 * A subscription matches on its name, its description localized through i18n, or any one of its
 * tool names.
 */
private fun SubscriptionViewState.matches(filter: String, i18n: I18n) =
    name.valueMatches(filter) || description.localize(i18n).valueMatches(filter) || toolNamesLookup.any { it.valueMatches(filter) }
