/*
 * Draws a profile-style main menu anchor and three previews. The private MainMenuAnchor wraps a
 * circular clickable box in IconWithHotkey, bound to openMainMenu. The box's click rule, highlight
 * modifiers and state icon all depend on the SelfUpdateViewState passed in, and the enterprise
 * connection state is collected inside. The icon is a progress ring, enterprise icons, a dotted
 * menu icon, a warning stack or the plain menu icon. A dropdown glyph always follows it. The
 * previews show RestartToUpdateDialog with five and with zero active connections, recording the
 * last event, and show AccountDropdownItem with a sample account.
 */
package com.jetbrains.toolbox.ui.views
/*
 * Moved out of MainMenu.kt: the main menu anchor and the previews of another version, built on a
 * hotkey icon, highlight modifiers and a preview gallery that the UI library does not have. The
 * anchor that the main menu uses is the one in MainMenuAnchor.kt. This file stays out of the build.
 */

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.desktop.ui.tooling.preview.Preview
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.checkForUpdates
import com.jetbrains.toolbox.ui.navigation.navigateToSettings
import com.jetbrains.toolbox.ui.navigation.openMainMenu
import com.jetbrains.toolbox.ui.navigation.quitApp
import com.jetbrains.toolbox.ui.navigation.updateToolbox
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.ExperimentalCrystalApi
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.animations.HighlightTarget
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * Everything below reads these three values. The update state picks the icon, the click rule and
 * the border width, and showTooltip only gates the tooltip.
 */
@Composable
private fun MainMenuAnchor(
    selfUpdateState: SelfUpdateViewState,
    authenticatedViaOverriddenEnterpriseAuth: Boolean,
    showTooltip: Boolean,
) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    // This is collected as state, so the anchor recomposes when the enterprise connection changes.
    // It is read only in the downloaded-update branch.
    val isConnected = LocalEnterpriseConfigManager.current.isConnected.collectAsState().value
    // The interaction source is remembered so that hoverable gets the same instance on every
    // recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val tooltipText = i18n.tr("Profile")
    // The tooltip is the fixed "Profile" text. It is suppressed while an update runs, even when
    // showTooltip is true. The content lambda's it exposes pressed, hovered, hasRemoteFocus and
    // requestOpen, which drive the click and highlight modifiers below.
    IconWithHotkey(
        id = "mainProfile",
        hotkey = openMainMenu,
        showTooltip = showTooltip && selfUpdateState.updateRunning.not(),
        onTooltipDismissed = {},
        dropdownEventGeneratorID = "mainMenuProfileDropdown",
        tooltip = tooltipText,
        shape = CircleShape,
    ) {
        // clip comes before clickable and the highlight modifiers, so their drawing stays inside
        // the circle. padding comes last, so it insets only the icon row. The whole box is
        // disabled while an update runs.
        Box(Modifier
            .hoverable(interactionSource)
            .clip(CircleShape)
            .clickable(enabled = selfUpdateState.updateRunning.not(), onClick = {
                if (selfUpdateState.updateDownloaded) {
                    // With a downloaded update, a click can only open the menu. A second click
                    // leaves requestOpen true instead of closing it.
                    it.requestOpen = true
                } else {
                    // In every other state a click toggles the request: an open menu closes and a
                    // closed one opens.
                    it.requestOpen = it.requestOpen.invert()
                }
            })
            .highlightedBy(
                pressed = it.pressed || it.requestOpen,
                focused = it.hasRemoteFocus,
                hovered = it.hovered,
                target = HighlightTarget.Background
            )
            .highlightedBy(
                focused = it.hasRemoteFocus,
                target = HighlightTarget.Border,
                shape = CircleShape,
                borderWidth = if (selfUpdateState.updateAvailable) {
                    // The focus border is 2 dp only while an update is available. Otherwise the
                    // width is left unspecified.
                    2.dp
                } else {
                    Dp.Unspecified
                }
            )
            .padding(0.5.unit)) {

            // This local helper draws the moreVert glyph at 2 units. The no-argument calls below
            // resolve to it, not to MainMenuAnchorIcon(accessibleContent).
            @Composable
            fun MainMenuAnchorIcon() {
                Icon(CrystalImageKeys.moreVert, modifier = Modifier.size(2.unit))
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
            // Branch order sets priority: running, then downloaded while connected, then
            // downloaded, then overridden auth, then the plain icon. For example, if an update is
            // downloaded and auth is overridden, the dot layering is drawn and no warning glyphs
            // appear.
            when {
                // The ring shows the collected progress fraction as a Float, with null read as 0f,
                // so 0.3 fills about a third. The menu icon is drawn inside it as a watermark.
                selfUpdateState.updateRunning -> CircularProgressIndicator(modifier = Modifier.size(2.unit),
                    progress = selfUpdateState.downloadingProgress?.collectAsState()?.value?.toFloat() ?: 0f,
                    alignment = Alignment.Center,
                    watermarkIcon = {
                        MainMenuAnchorIcon()
                    }
                )

                // When connected to an enterprise, a downloaded update shows the marketplace and
                // admin icons instead of the dot badge.
                selfUpdateState.updateDownloaded && isConnected -> {
                    Row {
                        Icon(CrystalImageKeys.marketplace, modifier = Modifier.size(2.unit))
                        Icon(CrystalImageKeys.admin, modifier = Modifier.size(2.unit))
                    }
                }

                // This is reached only when not connected to an enterprise. A 1.5-unit square sits
                // behind the icon, and a 1-unit round dot is centred over it, all clipped to a
                // circle.
                selfUpdateState.updateDownloaded -> {
                    Row {
                        // The half-unit spacers on both sides keep this wider layered icon centred
                        // in the row.
                        Spacer(modifier = Modifier.width(0.5.unit))
                        // Box children draw in order: the background square first, then the menu
                        // icon, then the round dot on top of it.
                        BoxWithConstraints(Modifier.clip(CircleShape)) {
                            Box(
                                modifier = Modifier.size(
                                    1.5.unit
                                )
                                    .background(color = EDT.uiEvent.color)
                                    .align(Alignment.Center)
                            )
                            MainMenuAnchorIcon()
                            Box(
                                modifier = Modifier.size(
                                    1.unit
                                )
                                    .background(color = EDT.uiEvent.color, shape = CircleShape)
                                    .align(Alignment.Center)
                            )
                        }
                        Spacer(modifier = Modifier.width(0.5.unit))
                    }
                }

                // This is reached only when no update is running or downloaded, so an auth warning
                // never replaces an update indicator here.
                authenticatedViaOverriddenEnterpriseAuth -> {
                    Row {
                        Spacer(modifier = Modifier.width(0.5.unit))
                        // Same layering as the downloaded case, with issue colouring. The admin
                        // and warning glyphs are offset up and down by padding so they stack.
                        BoxWithConstraints(Modifier.clip(CircleShape)) {
                            // Here the background square is 1 unit, not 1.5 as in the downloaded
                            // case, and it uses the lowest container colour.
                            Box(
                                modifier = Modifier.size(
                                    1.unit
                                )
                                    .background(color = EDT.containerLowest.color)
                                    .align(Alignment.Center)
                            )
                            MainMenuAnchorIcon()
                            Box(
                                modifier = Modifier.size(
                                    1.unit
                                )
                                    .background(color = EDT.uiIssue.color, shape = CircleShape)
                                    .align(Alignment.Center)
                            )
                            // The admin and warning glyphs are each 0.75 unit, smaller than the
                            // 1-unit dot behind them.
                            Icon(
                                CrystalImageKeys.admin,
                                modifier = Modifier
                                    .size(0.75.unit)
                                    .alignWithSiblings()
                                    .padding(bottom = 0.125.unit)
                            )
                            Icon(
                                CrystalImageKeys.warning,
                                modifier = Modifier
                                    .size(0.75.unit)
                                    .alignWithSiblings()
                                    .padding(top = 0.125.unit)
                            )
                        }
                    }
                }

                else -> Box(modifier = Modifier.size(2.unit)) {
                    // The fallback keeps the icon in a fixed 2-unit box, matching the size of the
                    // progress ring and the other glyphs.
                    MainMenuAnchorIcon()
                }
            }
            // The 0.75-unit gap and the dropdown glyph come after the when, so they appear in
            // every state.
            Spacer(modifier = Modifier.width(0.75.unit))
            Box(contentAlignment = Alignment.Center) {
                Box(modifier = Modifier.size(2.unit)) {
                    Icon(CrystalImageKeys.dropdown, modifier = Modifier.size(2.unit))
                }
            }
            }
        }
    }
}

/**
 * This preview uses five active connections. event holds the last EventGenerator passed to onEvent
 * or onDismiss, from either the dialog or the enclosing wrapper.
 */
@OptIn(ExperimentalCrystalApi::class, ExperimentalAnimationApi::class)
@Preview
@Composable
private fun RestartToUpdateModal() {
    val activeConnectionsCount = 5
    // nonIdleToolsCount stays null in this preview, so a Restart event renders "Restarted".
    var nonIdleToolsCount: Int? by remember { mutableStateOf(null) }
    var event: EventGenerator? by remember { mutableStateOf(null) }
    // The wrapper's own callbacks write the same event variable, so a dismissal from outside the
    // dialog also shows up in the text lines.
    Unit(title = "restart to update modal", onEvent = { event = it }, onDismiss = { event = it }) {
        Box(contentAlignment = Alignment.Center) {
            RestartToUpdateDialog(
                activeConnectionsCount,
                nonIdleToolsCount,
                onEvent = {
                    event = it
                },
                onDismiss = {
                    event = it
                })
            // Before any event, event is null, and the last line reads "Dismiss action: null".
            if (event?.id == FormFields.Restart && nonIdleToolsCount != null) {
                Text("Restarted with non idle tools")
            } else if (event?.id == FormFields.Restart) {
                // Only an event whose id equals FormFields.Restart prints a restart line. Other
                // ids appear only in the dismiss line below.
                Text("Restarted")
            }
            // This line always shows the id of the most recent event from any callback.
            Text("Dismiss action: ${event?.id}")
        }
    }.apply {
        windowText("Opens a modal dialog box for user to restart")
    }
}

@OptIn(ExperimentalCrystalApi::class, ExperimentalAnimationApi::class)
@Preview
@Composable
private fun RestartToUpdateModalWithIdleTools() {
    // This is the same preview as above, but with zero active connections.
    val activeConnectionsCount = 0
    // nonIdleToolsCount is never assigned here either, so the "with non idle tools" line below
    // cannot appear.
    var nonIdleToolsCount: Int? by remember { mutableStateOf(null) }
    var event: EventGenerator? by remember { mutableStateOf(null) }
    Unit(title = "restart to update modal", onEvent = { event = it }, onDismiss = { event = it }) {
        Box(contentAlignment = Alignment.Center) {
            RestartToUpdateDialog(
                activeConnectionsCount,
                nonIdleToolsCount,
                onEvent = {
                    event = it
                },
                onDismiss = {
                    event = it
                })
            if (event?.id == FormFields.Restart && nonIdleToolsCount != null) {
                Text("Restarted with non idle tools")
            } else if (event?.id == FormFields.Restart) {
                Text("Restarted")
            }
            // With zero connections, this line is the main way to tell which button produced the
            // last event.
            Text("Dismiss action: ${event?.id}")
        }
    }.apply {
        windowText("Opens a modal dialog box for user to restart")
    }
}

/**
 * This parameterless private preview is a separate overload from the one-argument
 * AccountDropdownItem it calls, so the call below resolves by its argument.
 */
@OptIn(ExperimentalCrystalApi::class, ExperimentalAnimationApi::class)
@Preview
@Composable
private fun AccountDropdownItem() {
    // This is a sample account, so the full name is shown instead of the email fallback.
    Component("Dropdown menu item to display account", onEvent = {}, onDismiss = {}) {
        Box(contentAlignment = Alignment.Center) {
            // The account has a non-empty fullName, so the email fallback branch is not exercised.
            AccountDropdownItem(
                JetBrainsAccount(
                    id = "1",
                    fullName = "Sample User",
                    email = "something@example.com"
                )
            )
        }
    }.apply {
        // windowText and componentText are applied to the value that Component returns after its
        // content lambda is set up.
        windowText("A component to display user fullname or email")
        componentText("Used in the main menu to display current use's fullname and email")
    }
}
