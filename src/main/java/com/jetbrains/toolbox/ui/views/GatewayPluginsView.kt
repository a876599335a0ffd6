/*
 * Renders the providers screen: a section of installed plugins, then either a loading message or a
 * section of plugins that can be installed. GatewayPluginsList collects the view model's state
 * flow and recomposes on every new state. Each row's actions call back into the view model through
 * remembered lambdas keyed on the plugin, and a primary click on an installed row navigates to its
 * provider screen. A row is a LargeItem with icon, title, description and actions, and a secondary
 * click opens its context menu through a boolean state that the row shares with ItemMenu. While a
 * plugin has an action in progress, its action buttons and menu items are disabled and
 * PluginProgress shows a bar under its description.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import com.jetbrains.toolbox.viewmodel.PluginViewState
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import com.jetbrains.toolbox.viewmodel.PluginsListViewState

import kotlinx.coroutines.flow.sample

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Used by the "Installed" header row and by every plugin row, so header text and item content
 * start at the same inset.
 */
private val PluginItemPadding = PaddingValues(start = 2.unit, top = 1.unit, end = 0.5.unit, bottom = 1.unit)

/**
 * A pair of palette grays whose current value tints every plugin icon in PluginIcon.
 */
private val PluginMaskedIconColor = ThemeColor(CrystalPalette.Grays.black60, CrystalPalette.Grays.white83)

/**
 * Wraps the list in a titled, scrollable view; the column has no padding of its own, so all insets
 * come from the sections and PluginItemPadding.
 */
@Composable
fun GatewayPluginsView(viewModel: PluginsListViewModel) {
    View(viewTitle = ViewTitle(trl("Providers"))) {
        ScrollableColumn(contentPadding = PaddingValues()) {
            GatewayPluginsList(viewModel)
        }
    }
}

/**
 * The installed section is always composed, even while loading. The section below it depends on
 * the state: a loader while loading, the available section when not loading and that list is
 * non-empty, and nothing otherwise.
 */
@Composable
fun GatewayPluginsList(viewModel: PluginsListViewModel) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val viewState by viewModel.state.collectAsState()
    // Remembered here rather than inside the available section, so its value survives while that
    // section leaves composition during loading or while the list is empty.
    val hideAvailablePlugins = remember { mutableStateOf(true) }
    VerticalZebra(spacing = 1.unit) {
        SectionIsland {
            GatewayPluginsListSections(i18n, viewState, viewModel)
        }
        // Loading takes precedence: a non-empty available list is not shown until loading ends.
        if (viewState.isLoading) {
            Loader(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                GatewayPluginsLoading(i18n)
            }
        } else if (viewState.available.isNotEmpty()) {
            SectionIsland {
                AvailablePluginsSection(
                    i18n = i18n,
                    hideAvailablePlugins = hideAvailablePlugins,
                    viewModel = viewModel,
                    navigator = navigator,
                    viewState = viewState
                )
            }
        }
    }
}

/**
 * The installed plugins, each with its update and uninstall actions; "Update all" shows while an
 * installed plugin has an update that is not being installed.
 */
@Composable
private fun GatewayPluginsListSections(i18n: I18n, viewState: PluginsListViewState, viewModel: PluginsListViewModel) {
    VerticalZebra(spacing = 0.5.unit) {
        Row(Modifier.fillMaxWidth().padding(PluginItemPadding), verticalAlignment = Alignment.CenterVertically) {
            Text(i18n.tr("Installed"), Modifier.weight(1f))
            if (viewState.updatesReadyToApply) {
                // Keying remember on the view model keeps the same lambda instance across
                // recompositions, so the button is not handed a new callback on every state
                // emission.
                Button(i18n.tr("Update all"), onClick = remember(viewModel) { { viewModel.updateAll() } })
            }
        }
        // Rows follow the order of the installed list. The callbacks are keyed on the plugin state
        // as well, so a new state object for a plugin gets fresh lambdas that capture its current
        // id.
        for (plugin in viewState.installed) {
            InstalledPlugin(
                plugin,
                onUpdateRequest = remember(viewModel, plugin) { { viewModel.update(plugin.id) } },
                onUninstallRequest = remember(viewModel, plugin) { { viewModel.uninstall(plugin.id) } },
            )
        }
    }
}

@Composable
private fun GatewayPluginsLoading(i18n: I18n) {
    // The trailing character is a single ellipsis code point, not three dots, and it is part of
    // the translation key passed to tr.
    SecondaryText(i18n.tr("Loading plugins\u2026"))
}

@Composable
private fun AvailablePluginsSection(
    i18n: I18n,
    hideAvailablePlugins: MutableState<Boolean>,
    viewModel: PluginsListViewModel,
    navigator: Navigator,
    viewState: PluginsListViewState,
) {
    // The state is handed over wrapped by rememberUpdatedState, so whatever holds it reads the
    // newest view state rather than the value captured when it was first composed.
    GatewayPluginsListSection(i18n, hideAvailablePlugins, viewModel, navigator, rememberUpdatedState(viewState)).Content()
}

@Composable
internal fun AvailablePluginsHeader(i18n: I18n) {
    Text(i18n.tr("Available"))
}

@Composable
private fun PluginProgressTooltipContent(animatedProgress: Animatable<Float, AnimationVector1D>, modifier: Modifier) {
    // Reading the Animatable's value during composition subscribes to it, so the bar recomposes on
    // every animation frame.
    LinearProgressIndicator(progress = animatedProgress.value, modifier = modifier)
}

/**
 * Suspends until the target is reached. If a new target arrives first, the LaunchedEffect in
 * PluginProgress cancels this call and starts again from the current animated value, so the bar
 * does not jump.
 */
private suspend fun animatePluginProgress(animatedProgress: Animatable<Float, AnimationVector1D>, target: Float) {
    animatedProgress.animateTo(target)
}

/**
 * Emits nothing when the plugin has no update. Otherwise the button is disabled while any action
 * is running on the plugin, and the tooltip shows the name and the version it would update to.
 */
@Composable
fun DynamicUpdatePluginButton(
    plugin: InstalledPluginViewState,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val i18n = LocalI18n.current
    plugin.update?.let { update ->
        TooltipArea(text = "${plugin.name} ${update.version}", modifier = modifier) {
            Button(
                i18n.tr("Update"),
                enabled = plugin.actionProgress == null,
                primary = true,
                onClick = onClick
            )
        }
    }
}

@Composable
private fun PluginIcon(size: Dp, plugin: PluginViewState) {
    // The tint colors the whole image, so icons render in a single theme color whatever their own
    // colors are.
    Image(
        image = plugin.icon?.image(plugin.id),
        modifier = Modifier.size(size),
        colorFilter = ColorFilter.tint(PluginMaskedIconColor.current),
    )
}

@Composable
private fun PluginTitle(plugin: PluginViewState) {
    Text(plugin.name)
}

@Composable
private fun PluginProgress(actionProgress: ActionProgress) {
    val isTestMode = LocalTestingEnvironment.current
    val i18n = LocalI18n.current
    // Drives the title and the choice of bar style; the numeric progress is collected separately
    // below.
    val progressUpdate by actionProgress.state.collectAsState()
    val progressIndicatorModifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
    VerticalZebra(spacing = 0.5.unit, modifier = Modifier.fillMaxWidth()) {
        SecondaryText(progressUpdate.title.localize(i18n))

        // Only NORMAL progress has a known fraction and gets a determinate, animated bar; every
        // other type falls back to an indeterminate bar.
        when (progressUpdate.type) {
            Progress.ProgressType.NORMAL -> {
                // Throttle progress updates, except in the testing environment
                val progressStates =
                    if (isTestMode) actionProgress.value else actionProgress.value.sample(100)
                // The flow's current value is used as the initial state, so the first frame shows
                // real progress instead of a default.
                val animatedProgressState = progressStates.collectAsState(actionProgress.value.value)
                // Remembered without keys, so the animation starts from the first observed
                // progress and keeps its position across recompositions of this branch.
                val animatedProgress = remember { Animatable(animatedProgressState.value) }
                // The tooltip shows the sampled value while the bar draws the animated one, so
                // while the bar is catching up the two can briefly differ.
                ProgressTooltip(progressValue = animatedProgressState.value) {
                    PluginProgressTooltipContent(
                        animatedProgress = animatedProgress,
                        modifier = progressIndicatorModifier,
                    )
                }
                // Keyed on the sampled value: each change, for example from 0.3 to 0.5, restarts
                // the effect and animates from wherever the bar currently is toward 0.5.
                LaunchedEffect(animatedProgressState.value) {
                    animatePluginProgress(animatedProgress, animatedProgressState.value)
                }
            }

            else -> LinearProgressIndicator(
                modifier = progressIndicatorModifier,
            )
        }
    }
}

@Composable
private fun PluginDescription(
    descriptionContent: @Composable () -> Unit,
    progressContent: (@Composable () -> Unit)? = null
) {
    // The progress content goes below the description only when one is given; otherwise the column
    // holds just the description.
    VerticalZebra(spacing = 0.75.unit, modifier = Modifier.fillMaxWidth()) {
        descriptionContent()
        progressContent?.invoke()
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun InstalledPlugin(
    plugin: InstalledPluginViewState,
    modifier: Modifier = Modifier,
    onUpdateRequest: () -> Unit,
    onUninstallRequest: () -> Unit
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // One state per row, set by the secondary-click handler and read and cleared through ItemMenu.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    LargeItem(
        // A secondary click opens the context menu
        modifier = modifier.onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) {
            contextMenuExpandedState.value = true
        },
        onClick = remember(navigator, plugin) { { navigator.navigate(Screen.GatewayProvider(plugin.devEnvironmentProviderId)) } },
        icon = {
            PluginIcon(size = it, plugin = plugin)
        },
        title = { PluginTitle(plugin = plugin) },
        description = { InstalledPluginDescription(plugin = plugin) },
        actions = {
            DynamicUpdatePluginButton(plugin = plugin, onClick = onUpdateRequest)
            InstalledPluginMenu(
                plugin = plugin,
                contextMenuExpandedState = contextMenuExpandedState,
                onUpdateRequest = onUpdateRequest,
                onUninstallRequest = onUninstallRequest
            )
        },
        contentPadding = PluginItemPadding,
    )
}

@Composable
private fun InstalledPluginMenu(
    plugin: InstalledPluginViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onUpdateRequest: () -> Unit,
    onUninstallRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    val menuItems = buildList {
        // The update item and its separator appear only when an update exists. For an update to
        // 2.0 on a non-bundled plugin, the menu reads "Update to 2.0", a separator, then
        // "Uninstall".
        plugin.update?.let {
            add(
                MenuItem(
                    i18n.tr("Update to {{newVersion}}", "newVersion" to it.version),
                    enabled = plugin.actionProgress == null,
                    onClick = onUpdateRequest
                )
            )
            add(MenuSeparator())
        }
        add(
            MenuItem(
                getDisableOrUninstallAction(plugin).localize(i18n),
                enabled = plugin.actionProgress == null,
                onClick = onUninstallRequest
            )
        )
    }
    ItemMenu(
        description = i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name),
        items = menuItems,
        expandedState = contextMenuExpandedState,
    )
}

@Composable
private fun InstalledPluginDescription(plugin: InstalledPluginViewState) {
    // Bundled plugins show "bundled" in place of a version number.
    val versionTextNoUpdate =
        if (plugin.bundled) LocalI18n.current.tr("bundled") else plugin.version.toString()
    // An update is appended with an arrow. Version 1.0 updating to 1.2 reads "1.0 → 1.2", and a
    // bundled plugin reads "bundled → 1.2". With no update the text stays "1.0" or "bundled".
    val versionText = plugin.update?.version?.let { newVersion ->
        "$versionTextNoUpdate → $newVersion"
    } ?: versionTextNoUpdate

    // Builds a progress lambda only while an action is running; otherwise it is null and
    // PluginDescription shows only the version text.
    val progressContent: (@Composable () -> Unit)? = plugin.actionProgress?.let { progress ->
        {
            PluginProgress(progress)
        }
    }
    PluginDescription(
        descriptionContent = { Text(versionText) },
        progressContent
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AvailablePlugin(
    plugin: AvailablePluginViewState,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    // Both a primary click and the menu's only item open the overview, while the button starts
    // installation or enabling and is disabled during a running action.
    LargeItem(
        // A secondary click opens the context menu
        modifier = modifier.onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) {
            contextMenuExpandedState.value = true
        },
        onClick = onOverviewRequest,
        icon = {
            PluginIcon(size = it, plugin = plugin)
        },
        title = { PluginTitle(plugin = plugin) },
        description = { AvailablePluginDescription(plugin = plugin) },
        actions = {
            Button(
                getEnableOrInstallAction(plugin).localize(i18n),
                enabled = plugin.actionProgress == null,
                onClick = onInstallRequest
            )
            AvailablePluginMenu(
                plugin = plugin,
                contextMenuExpandedState = contextMenuExpandedState,
                onOverviewRequest = onOverviewRequest
            )
        },
        contentPadding = PluginItemPadding,
    )
}

@Composable
private fun AvailablePluginMenu(
    plugin: AvailablePluginViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onOverviewRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    val menuItems = buildList {
        // The About item has no enabled condition, so it stays usable while an action is in
        // progress.
        add(MenuItem(i18n.tr("About {{pluginName}}", "pluginName" to plugin.name), onClick = onOverviewRequest))
    }
    ItemMenu(
        description = i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name),
        items = menuItems,
        expandedState = contextMenuExpandedState,
    )
}

@Composable
private fun AvailablePluginDescription(plugin: AvailablePluginViewState) {
    val i18n = LocalI18n.current
    val progressContent: (@Composable () -> Unit)? = plugin.actionProgress?.let { progress ->
        {
            PluginProgress(progress)
        }
    }
    PluginDescription(
        descriptionContent = { Text(i18n.tr(plugin.description)) },
        progressContent = progressContent
    )
}

/**
 * Only the label depends on bundled: "Enable" for bundled plugins, "Install" otherwise, with the
 * same install callback either way.
 */
private fun getEnableOrInstallAction(plugin: PluginViewState): LocalizableString =
    if (plugin.bundled) trl("Enable") else trl("Install")

/**
 * "Disable" for bundled plugins, "Uninstall" otherwise; the menu item calls the same uninstall
 * callback for both.
 */
private fun getDisableOrUninstallAction(plugin: PluginViewState): LocalizableString =
    if (plugin.bundled) trl("Disable") else trl("Uninstall")
