/*
 * Builds the app's main dropdown menu by turning reactive state into a list of menu items and
 * handing that list to Menu together with an anchor. The state it reads covers enterprise
 * connection, the active account, self-update progress and overridden enterprise auth. Groups of
 * items are concatenated in a fixed order, and optional groups collapse to empty lists. A
 * self-update request calls the view model's update(false); a HasBlockers result opens a restart
 * dialog, whose Restart reruns update with forceUpdate = true and whose Cancel only hides it. Most
 * clicks log a Fus counter through the statistics manager, filled in by the small extensions at
 * the end, before navigating or opening the browser.
 */
package com.jetbrains.toolbox.ui.views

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
import androidx.compose.runtime.MutableState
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
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.ModelUpdateReason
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
 * Reading any collected State value in this body subscribes the composable to it, so the menu item
 * list is rebuilt whenever account, enterprise or update state changes.
 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalCrystalApi::class, ExperimentalAnimationApi::class)
@Composable
fun MainMenu(selfUpdateViewModel: SelfUpdateViewModel) {
    val jba = LocalAccountManager.current.jba
    val navigator = LocalNavigator.current
    val applicationsRefresher = LocalApplicationsRefresher.current
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val window = LocalWindowDescriptor.current
    val i18n = LocalI18n.current
    val exitTrigger = LocalExitTrigger.current
    val localScope = rememberCoroutineScope()
    // Kept as a State rather than unwrapped, so the anchor, dialog and hotkey below each read the
    // latest value when they compose.
    val selfUpdates = selfUpdateViewModel.state.collectAsState()
    // Starts true, and Menu's onOpen and onClose flip it. The anchor receives it to decide whether
    // its tooltip may show.
    val displayTooltip = remember { mutableStateOf(true) }
    val restartDialogVisible = remember { mutableStateOf(false) }
    // Remembered per view model so the update menu item and the hotkey effect share one lambda
    // instance instead of getting a new one on every recomposition.
    val handleUpdateRequest = remember(selfUpdateViewModel) {
        {
            val updateResult = selfUpdateViewModel.update(false)
            // Only a HasBlockers result shows the restart dialog; any other result sets the flag
            // to false, hiding a dialog left over from an earlier attempt.
            restartDialogVisible.value = updateResult == SelfUpdateViewModel.UpdateResult.HasBlockers
        }
    }

    // A null value means nobody is logged in, which selects the login item below instead of the
    // account item.
    val activeAccount = jba.activeAccount.collectAsState().value
    val isConnectedToEnterprise by LocalEnterpriseConfigManager.current.isConnected.collectAsState()

    // While connected to an enterprise config, the account item and its trailing separator are
    // both omitted.
    val jbAccountMenuItems = if (isConnectedToEnterprise) {
        emptyList()
    } else {
        listOf(
            when (activeAccount) {
                // Logged-out case: the click logs a LOGIN counter, opens the URL from
                // jba.initiateLogin() in the browser and then opens Settings. There the Account
                // field is highlighted and navigateBackOnLogin is set.
                null -> {
                    MenuItem(
                        onClick = remember(statisticsManager, uriHandler, jba, navigator) {
                            {
                                statisticsManager.logger.log(
                                    Fus.Counters.UI.jetBrainsAccount,
                                    FusEnums.UIAction.LOGIN,
                                    FusEnums.UIGenerator.MOUSE
                                )
                                uriHandler.openUri(jba.initiateLogin())
                                navigator.navigate(Screen.Settings(initialHighlightedField = FormFields.Account, navigateBackOnLogin = true))
                            }
                        },
                        text = i18n.tr("Log in to Toolbox App using your default browser"),
                        icon = {
                            Row(verticalAlignment = Alignment.Top) {
                                Text(i18n.tr("Log in"))
                                Spacer(Modifier.width(0.25.unit))
                                Icon(CrystalImageKeys.externalLink, null, modifier = Modifier.size(2.unit))
                            }
                        }
                    )
                }

                else -> MenuItem(
                    onClick = remember(statisticsManager, navigator) {
                        {
                            // Logs the selfSettings counter with OPEN and MOUSE, then opens
                            // Settings with the Account field highlighted but, unlike the login
                            // path, without navigating back afterwards.
                            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                                logSelfSettingsUiSettings()
                            }
                            navigator.navigate(Screen.Settings(initialHighlightedField = FormFields.Account))
                        }
                    },
                    text = i18n.tr(
                        "{{fullName}}: you are currently logged in",
                        "fullName" to activeAccount.fullName.ifEmpty { activeAccount.email }
                    ),
                    icon = {
                        AccountDropdownItem(activeAccount)
                    },
                )
            },
            MenuSeparator(),
        )
    }

    // The whole update group, separator included, appears only while an update is available;
    // otherwise it contributes nothing to the item list.
    val selfUpdateMenuItems = if (selfUpdates.value.updateAvailable) {
        // The tooltip embeds the version as is, while the accessible text built next uses the same
        // wording with the version passed through accessibleVersion().
        val updateMenuItemTooltipText =
            if (selfUpdates.value.updateDownloaded) i18n.tr(
                "Install Toolbox App version {{version}}",
                "version" to selfUpdates.value.version
            ) else i18n.tr("Download Toolbox App version {{version}}", "version" to selfUpdates.value.version)

        val updateMenuItemAccessibleText =
            if (selfUpdates.value.updateDownloaded) i18n.tr(
                "Install Toolbox App version {{version}}",
                "version" to selfUpdates.value.version.accessibleVersion()
            ) else i18n.tr(
                "Download Toolbox App version {{version}}",
                "version" to selfUpdates.value.version.accessibleVersion()
            )

        // Branch order matters: a downloaded update wins even if updateRunning is still set, and a
        // running update shows a percentage only when a progress flow exists.
        val updateMenuItemText: String =
            when {
                selfUpdates.value.updateDownloaded -> i18n.tr("Restart Toolbox App to complete update")
                selfUpdates.value.updateRunning && selfUpdates.value.downloadingProgress != null -> {
                    // Progress is a fraction, and a null progress value becomes 0. For example
                    // 0.374 times 100 is 37.4, which toInt truncates to 37, shown as "(37%)".
                    val progress = selfUpdates.value.downloadingProgress?.collectAsState()?.value ?: 0f
                    val progressInPercents = (progress * 100).toInt()
                    i18n.tr(
                        "Downloading update for Toolbox App… ({{progressInPercents}}%)",
                        "progressInPercents" to progressInPercents.toString()
                    )
                }
                selfUpdates.value.updateRunning -> i18n.tr("Updating…")
                else -> i18n.tr("Download update for Toolbox App")
            }

        // Disabled while an update runs, so the item cannot start a second update on top of the
        // current one.
        listOf(
            MenuItem(
                enabled = !selfUpdates.value.updateRunning,
                onClick = handleUpdateRequest,
                tooltip = updateMenuItemTooltipText,
                text = updateMenuItemAccessibleText,
                icon = {
                    Row(verticalAlignment = Alignment.Top, modifier = Modifier.testTag("updateMenuItem")) {
                        alignedByBaseline {
                            // A downloaded update shows the restart icon; anything else shows the
                            // download icon.
                            Icon(
                                if (selfUpdates.value.updateDownloaded) CrystalImageKeys.restart else CrystalImageKeys.download,
                                null,
                                modifier = Modifier.size(2.unit)
                            )
                        }
                        Spacer(modifier = Modifier.width(1.unit))
                        // While running, the label is plain text without a hotkey hint, matching
                        // the hotkey effect at the end, which is registered only when no update is
                        // running.
                        if (selfUpdates.value.updateRunning) {
                            Text(updateMenuItemText, modifier = Modifier.alignByBaseline())
                        } else {
                            MenuItemWithHotkey(
                                text = updateMenuItemText,
                                hotkey = updateToolbox,
                                modifier = Modifier.alignByBaseline()
                            )
                        }
                    }
                }
            ),
            MenuSeparator()
        )
    } else {
        emptyList()
    }

    val accountManager = LocalAccountManager.current
    val accountEnterpriseProvider = accountManager.enterprise
    val activeEnterpriseAccount by accountEnterpriseProvider.activeAccount.collectAsState()
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val enterpriseConfig by enterpriseConfigManager.config.collectAsState()

    // Missing or expired enterprise account while the enterprise config overrides authentication
    val authenticatedViaOverriddenEnterpriseAuth =
        activeEnterpriseAccount?.expired != false && enterpriseConfig.isOverriddenAuth()

    // With no enterprise account, activeEnterpriseAccount?.expired is null and null != false is
    // true. The alert group then depends only on isOverriddenAuth().
    val expiredOverriddenAuthTokenMessage = if (authenticatedViaOverriddenEnterpriseAuth) {
        listOf(
            MenuItem(
                readOnly = true,
                accessibleContent = null,
                content = {
                    HorizontalZebra(1.unit) {
                        // The read-only item has no accessible content and shows the anchor's
                        // alert text inside a HorizontalZebra of 1 unit.
                        MainMenuAnchorText(i18n)
                    }
                },
                testTag = "mainMenuOverriddenAuthNotification",
            ),
            MenuSeparator(),
        )
    } else {
        emptyList()
    }
    // Final order: the overridden-auth alert, then the account item, then the update item, then
    // the fixed entries. Each optional group brings its own separator.
    val items = expiredOverriddenAuthTokenMessage +
            jbAccountMenuItems +
            selfUpdateMenuItems +
            listOf(
                MenuItem(
                    onClick = remember(localScope, applicationsRefresher) {
                        {
                            // The refresh is launched in the scope from rememberCoroutineScope, so
                            // the click handler returns at once and the coroutine is tied to this
                            // composition.
                            localScope.launch {
                                applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
                            }
                        }
                    },
                    text = i18n.tr("Check for updates"),
                    icon = {
                        MenuItemWithHotkey(
                            text = i18n.tr("Check for updates"),
                            hotkey = checkForUpdates
                        )
                    }
                ),
                MenuItem(
                    onClick = remember(statisticsManager, navigator) {
                        {
                            // Logs the same selfSettings counter with OPEN as the account item,
                            // then opens Settings on its default tab with no highlighted field.
                            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                                logSelfSettingsUiSettings()
                            }
                            navigator.navigate(Screen.Settings())
                        }
                    },
                    text = i18n.tr("Settings"),
                    icon = {
                        MenuItemWithHotkey(
                            text = i18n.tr("Settings"),
                            hotkey = navigateToSettings
                        )
                    }
                ),
                MenuItem(
                    text = i18n.tr("About"),
                    onClick = remember(statisticsManager, navigator) {
                        {
                            // Uses the selfSettings counter too, but logAboutUiSettings records
                            // SHOW instead of OPEN.
                            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                                logAboutUiSettings()
                            }
                            // Opens Settings directly on the About tab.
                            navigator.navigate(Screen.Settings(SettingsTabs.About))
                        }
                    }
                ),
                MenuItem(
                    onClick = remember(statisticsManager, uriHandler) {
                        {
                            // Logs the toolOpenWebsite counter before handing the documentation
                            // address to the system URI handler.
                            statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                                logFaqUiToolAction()
                            }
                            uriHandler.openUri("https://docs.example/app-faq")
                        }
                    },
                    text = i18n.tr("FAQ: open in the browser"),
                    icon = {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(i18n.tr("FAQ"))
                            Spacer(Modifier.width(0.25.unit))
                            Icon(CrystalImageKeys.externalLink, null, modifier = Modifier.size(2.unit))
                        }
                    },
                ),
                MenuSeparator(),
                MenuItem(
                    onClick = remember(window, exitTrigger) {
                        {
                            // The window is hidden first, then the exit is requested with a reason
                            // string describing where the quit came from.
                            window.isVisible = false
                            exitTrigger.triggerExit("Quit in Main Menu clicked")
                        }
                    },
                    text = i18n.tr("Quit"),
                    icon = {
                        MenuItemWithHotkey(
                            text = i18n.tr("Quit"),
                            hotkey = quitApp
                        )
                    }
                ))

    // The anchor receives the current update state, the overridden-auth flag and the tooltip flag,
    // so it can reflect those states while the menu is closed.
    Menu(
        items = items,
        modifier = Modifier.testTag("mainMenuButton"),
        onClose = remember { { displayTooltip.value = false } },
        onOpen = remember { { displayTooltip.value = true } },
        anchor = {
            MainMenuAnchor(
                selfUpdates = selfUpdates.value,
                overriddenAuthNotification = authenticatedViaOverriddenEnterpriseAuth,
                displayTooltip = displayTooltip.value
            )
        }
    )

    // Shown only while the flag is set. The connection and non-idle tool counts come from the
    // current update state, and both callbacks clear the flag.
    if (restartDialogVisible.value) {
        RestartToUpdateDialog(activeConnectionsCount = selfUpdates.value.activeConnectionsCount,
            nonIdleToolsCount = selfUpdates.value.nonIdleToolsCount,
            onRestart = remember(selfUpdateViewModel) { { restartEventHandler(selfUpdateViewModel, restartDialogVisible, it) } },
            onCancel = remember { { restartEventHandlerConnected(restartDialogVisible, it) } })
    }

    // Registers the update hotkey with the same handler as the menu item, and only while an update
    // is available and not running.
    if (selfUpdates.value.updateAvailable && !selfUpdates.value.updateRunning) {
        HotkeyEffect(updateToolbox, handleUpdateRequest)
    }
}

/**
 * Companion extension that builds a MenuItem from a text argument alone, creating a new instance
 * on each read.
 */
@ExperimentalCrystalApi
val MenuItem.Companion.Default
    get() = MenuItem("")

/**
 * Shows the account's full name, or its email when the name is empty, on one ellipsized line
 * followed by a settings icon.
 */
@Composable
fun AccountDropdownItem(account: JetBrainsAccount) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            account.fullName.ifEmpty { account.email },
            modifier = Modifier.alignByBaseline(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.width(0.5.unit))
        // Wrapping the icon in alignedByBaseline lines it up with the text's baseline, which is
        // aligned through alignByBaseline.
        alignedByBaseline {
            Icon(
                CrystalImageKeys.settings, "settings",
                modifier = Modifier
                    .size(2.unit))
        }
    }
}

/**
 * A top-level MenuItem whose icon slot renders the alert text used by the overridden-auth item.
 */
val InsetMenuItem = MenuItem(
    text = "foo",
    icon = {
        MainMenuAnchorText(i18n = LocalI18n.current)
    }
)
/**
 * A variant that places the alert text and an external-link icon in a row 2 units high, both
 * aligned by baseline.
 */
val BaselineMenuItem = MenuItem(
    text = "foo",
    icon = {
        Row(modifier = Modifier.height(2.unit)) {
            alignedByBaseline {
                MainMenuAnchorText(LocalI18n.current)
            }
            Icon(CrystalImageKeys.externalLink, modifier = Modifier.alignByBaseline())
        }
    }
)

/**
 * Alert label shown in the overridden-auth menu item; it stays on one line and is ellipsized when
 * space runs out.
 */
@Composable
fun MainMenuAnchorText(i18n: I18n) {
    Text(i18n.tr("Alert"), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Restart in the restart-to-update dialog: the dialog closes and the update runs again past its
 * blockers.
 */
private fun restartEventHandler(
    selfUpdateViewModel: SelfUpdateViewModel,
    restartDialogVisible: MutableState<Boolean>,
    generator: EventGenerator,
) {
    // The dialog is hidden before the forced update, and that update's result is not examined
    // here, so this handler never reopens the dialog.
    restartDialogVisible.value = false
    selfUpdateViewModel.update(forceUpdate = true)
}

/**
 * Cancel in the restart-to-update dialog (or OK while tools are busy): the dialog closes.
 */
private fun restartEventHandlerConnected(restartDialogVisible: MutableState<Boolean>, generator: EventGenerator) {
    restartDialogVisible.value = false
}

/**
 * Builder block passed to logVararg for the selfSettings counter; it fills in the action and
 * generator fields of the event being logged.
 */
private fun FusFieldDescriptions.UISettings.logSelfSettingsUiSettings() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}

/**
 * Same receiver as the settings helper, but records SHOW for opening the About tab.
 */
private fun FusFieldDescriptions.UISettings.logAboutUiSettings() {
    action = FusEnums.UIAction.SHOW
    generator = FusEnums.UIGenerator.MOUSE
}

/**
 * Fills the UIToolAction fields for the FAQ website counter, recording an OPEN made with the
 * mouse.
 */
private fun FusFieldDescriptions.UIToolAction.logFaqUiToolAction() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}
