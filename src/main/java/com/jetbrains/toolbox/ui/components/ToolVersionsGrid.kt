/*
 * Renders a vertical list of tool versions, each with its version name, release date, an install
 * button or "Installed" label, and an actions menu on the first line. The second line shows either
 * the build number or a live status text with a cancel link, followed by a progress bar.
 * ToolVersionsGrid binds the per-item callbacks, GridItem lays out one entry and owns its hover
 * and menu-open state, GridMenu assembles the menu entries from the version's flags and enterprise
 * settings, and RenderProgress draws the bar. GridItem creates the menu's expanded state and hands
 * it to GridMenu, so a right click and the dropdown toggle the same menu.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Turns the list-level callbacks into per-item closures that capture the item, so GridItem only
 * has to supply the generator and the unmanaged flag; an empty list yields an empty column.
 */
@Composable
fun ToolVersionsGrid(
    toolVersions: List<ToolVersionUiState>,
    onItemCancel: (item: ToolVersionUiState, generator: UIGenerator) -> Unit,
    onItemInstall: (item: ToolVersionUiState, generator: UIGenerator, allowUnmanaged: Boolean) -> Unit,
) {
    // Sets content alpha to full opacity for everything below, so texts start from alpha 1 rather
    // than whatever an enclosing surface supplied.
    CompositionLocalProvider(LocalContentAlpha provides 1f) {
        Column(Modifier.fillMaxSize()) {
            // Items are emitted in list order with no keys, so Compose matches remembered hover
            // and menu state by position when the list changes.
            toolVersions.forEach { toolVersion ->
                GridItem(
                    toolVersion,
                    { generator -> onItemCancel(toolVersion, generator) },
                    { generator, allowUnmanaged ->
                        onItemInstall(
                            toolVersion,
                            generator,
                            allowUnmanaged
                        )
                    })
            }
        }
    }
}

/**
 * Lays out one version entry in two shapes chosen by isIdle: the idle shape shows the release
 * date, the install button or "Installed" label, and the build number; the busy shape shows the
 * status text, the cancel link and the progress bar in a fixed-height row.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GridItem(
    toolVersion: ToolVersionUiState,
    onItemCancel: (generator: UIGenerator) -> Unit = {},
    onItemInstall: (generator: UIGenerator, allowUnmanaged: Boolean) -> Unit = { _, _ -> },
) {
    val i18n = LocalI18n.current
    val isNormalState = toolVersion.isIdle
    // Installation only counts while idle, so a busy version that is installed shows neither the
    // button nor the label.
    val isInstalled = isNormalState && toolVersion.isInstalled
    val buildNumber = toolVersion.buildNumber
    // Nullable flow of status text; it is collected further down only in the busy shape.
    val debouncedStatus = toolVersion.status
    val progressViewModel = toolVersion.actionProgress
    var isHovered by remember { mutableStateOf(false) }
    // Kept as MutableState rather than a delegated var because the same object is passed to
    // GridMenu, which lets the right-click handler open the menu that ItemMenu displays.
    val contextExpandedState = remember { mutableStateOf(false) }
    // a secondary (right) mouse click opens the context menu
    val interactionModifier = Modifier
        .onClick(
            matcher = PointerMatcher.mouse(PointerButton.Secondary),
            onClick = {
                contextExpandedState.value = true
            }
        ).hoverable(
            onEnter = {
                isHovered = true
            },
            onExit = {
                isHovered = false
            },
        )

    // The hover colour is painted behind the whole entry, clipped to the rounded shape by the
    // background modifier.
    val highlight = if (isHovered) CrystalPalette.General.hover.current else Color.Transparent

    Column(
        interactionModifier
            .background(highlight, RoundedCornerShape(1.unit))
            .fillMaxWidth()
    ) {
        Spacer(Modifier.height(1.unit))

        // version text, install button and dropdown menu on default state
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 3.unit)
                .padding(start = 2.unit, end = 0.5.unit)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                modifier = Modifier
                    .alignByBaseline()
                    .padding(end = 0.25.unit)
                    .weight(1f),
                text = toolVersion.versionName,
                fontWeight = FontWeight.Medium,
            )

            if (isNormalState) {
                // The release date is shown only when the version is idle and released is
                // non-null; in the busy shape the version name takes all the spare width through
                // weight(1f).
                toolVersion.released?.let { released ->
                    SecondaryText(
                        i18n.trd(released),
                        modifier = Modifier
                            .alignByBaseline()
                            .width(12.unit),
                        style = MaterialTheme.typography.body2
                    )
                }
            }

            alignedByBaseline {
              // The button and the menu side by side: the baseline box alone would stack them.
              Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    contentAlignment = Alignment.Center,
                ) {
                    // The button stays in the layout even when hidden, so the row keeps its width
                    // in every state. For example, an idle installed version gets isVisible false:
                    // the button is drawn at alpha 0, is disabled, and the "Installed" label is
                    // centred over it in the same Box.
                    val isVisible = isNormalState && !isInstalled
                    val installText = i18n.tr("Install")
                    // The test tag is attached only to the visible button, so tests cannot find a
                    // hidden one.
                    val modifier = if (isVisible) Modifier.alpha(1f)
                        .testTag("button $buildNumber") else Modifier.alpha(
                        0f
                    )
                    Button(
                        textContent = installText,
                        modifier = modifier,
                        enabled = isVisible,
                        onClick = { onItemInstall(UIGenerator.MOUSE, false) }
                    )
                    if (isInstalled) {
                        SecondaryText(
                            i18n.trc("Label indicating the version is already installed", "Installed"),
                            style = MaterialTheme.typography.body2
                        )
                    }
                }
                Spacer(Modifier.width(0.5.unit))

                GridMenu(
                    toolVersion,
                    contextExpandedState = contextExpandedState,
                    onItemInstall = onItemInstall
                )
              }
            }
        }

        // build number on default state, otherwise status and cancel link
        Spacer(Modifier.height(.5f.dp))
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 2.unit)
                .padding(horizontal = 2.unit)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body2
            ) {
                // The body2 style is provided once for this row, so the build number, status and
                // link texts share it without each setting a style.
                if (isNormalState) {
                    SecondaryText(buildNumber.toString())
                } else {
                    if (debouncedStatus != null) {
                        // Collected only when the flow exists; a null value from the flow is shown
                        // as empty text, and long text is cut to one line with an ellipsis.
                        val status by debouncedStatus.collectAsState()
                        SecondaryText(
                            status.orEmpty(),
                            modifier = Modifier
                                .padding(end = 0.5.unit)
                                .weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }

                    // Without a progress view model there is no cancel link, and the status text
                    // alone fills the row.
                    if (progressViewModel != null) {
                        val progressState by progressViewModel.state.collectAsState()
                        val cancelText = i18n.tr("Cancel")
                        // Enabled only while the action reports itself cancelable and not yet
                        // cancelled, so a second click is blocked after the first. The click first
                        // sets the cancelling message on the view model and then notifies the
                        // caller.
                        Link(
                            text = cancelText,
                            enabled = progressState.isCancelable && !progressState.isCanceled,
                            onClick = {
                                progressViewModel.cancel(trl("Cancelling…"))
                                onItemCancel(UIGenerator.MOUSE)
                            }
                        )
                    }
                }
            }
        }
        // The idle spacer is 2.unit high, matching the height of the progress row, so the entry
        // keeps its height when it switches between shapes.
        if (isNormalState) {
            Spacer(Modifier.height(2.unit))
        } else {
            Row(
                modifier = Modifier
                    .height(2.unit)
                    .padding(horizontal = 2.unit)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // A 3dp bar with a corner radius of half its height gives fully rounded ends; the
                // 0.5.unit top padding places it inside the fixed 2.unit row.
                val modifier = Modifier
                    .padding(top = 0.5.unit)
                    .height(3.dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .fillMaxWidth()
                RenderProgress(progressViewModel, modifier)
            }
        }
    }
}

/**
 * Builds the action menu for one version on every composition. Each entry logs a usage event first
 * and then acts, so logging happens even if the action itself fails.
 */
@Composable
private fun GridMenu(
    toolVersion: ToolVersionUiState,
    contextExpandedState: MutableState<Boolean>,
    onItemInstall: (generator: UIGenerator, allowUnmanaged: Boolean) -> Unit
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The settings are collected as state, so the unmanaged entry appears or disappears as soon as
    // the enterprise settings change.
    val enterpriseToolboxSettings by LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()

    // The list is built fresh on each recomposition. If no condition matches, an empty list is
    // passed to ItemMenu.
    val items = mutableListOf<MenuItem>()

    val remoteDevId = LocalRemoteEnvironmentId.current
    // "What's new" opens a navigation screen for this distribution, passing the current remote
    // environment id read from composition.
    if (toolVersion.whatsNewAvailable) {
        items.add(
            MenuItem(
                text = i18n.tr("What's new"),
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = UIAction.OPEN
                        generator = UIGenerator.MOUSE
                        source = UISource.TOOL_VERSIONS
                        tool = toolVersion.toolId
                        build = toolVersion.buildNumber
                    }
                    navigator.navigate(
                        Screen.WhatsNewInAvailableTool(
                            toolVersion.distributionId,
                            toolVersion.toolName,
                            remoteDevId
                        )
                    )
                }
            ),
        )
    }

    // "Install one more instance" only for installed tool versions
    if (toolVersion.isInstalled) {
        // Unlike the grid button, this entry is offered only for installed versions; it still
        // requests a managed install.
        items.add(
            MenuItem(
                text = i18n.tr("Install one more instance"),
                onClick = {
                    val installedDistributionId = toolVersion.distributionId
                    statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                        action = UIAction.INSTALL_ONE_MORE_INSTANCE
                        generator = UIGenerator.MOUSE
                        tool = installedDistributionId.toolId
                        build = installedDistributionId.buildNumber
                        source = UISource.OTHER_VERSIONS
                    }
                    onItemInstall(UIGenerator.MOUSE, false)
                }
            ))
    }

    // Comparing with true hides the entry when the settings, the flag or its value is null.
    if (enterpriseToolboxSettings?.allowUnmanagedIdeInstallation?.value == true) {
        items.add(
            MenuItem(
                text = i18n.tr("Install an unmanaged instance"),
                onClick = {
                    val installedDistributionId = toolVersion.distributionId
                    statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                        action = UIAction.INSTALL_AN_UNMANAGED_INSTANCE
                        generator = UIGenerator.MOUSE
                        tool = installedDistributionId.toolId
                        build = installedDistributionId.buildNumber
                        source = UISource.OTHER_VERSIONS
                    }
                    onItemInstall(UIGenerator.MOUSE, true)
                }
            ))
    }

    // The expanded state shared with GridItem means this menu opens both from its own trigger and
    // from a right click anywhere on the entry.
    ItemMenu(
        description = i18n.tr("Actions"),
        items = items,
        expandedState = contextExpandedState,
        modifier = Modifier.testTag("Tool version dropdown"),
    )
}

/**
 * The progress bar of an install or update in the versions list, while its progress is known.
 */
@Composable
private fun RenderProgress(progressViewModel: ActionProgressViewModel?, modifier: Modifier) {
    // Returns without drawing when there is no view model or its value is null, leaving the
    // reserved row blank. Otherwise it collects the current progress fraction, and each new
    // emission recomposes the bar.
    val progress = progressViewModel?.value?.collectAsState()?.value ?: return
    LinearProgressIndicator(progress = progress, modifier = modifier)
}
