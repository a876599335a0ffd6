/*
 * Compose UI for the release notes of the app itself. WhatsNewIcon shows a gift button in the
 * header only when the current build has notes, they have not been opened for this build, and no
 * self-update is pending. Clicking it logs a usage event, opens the current-app screen and stores
 * the build number, which hides the icon. WhatsNewInLatestApp shows the pending update's notes
 * with a footer button that drives SelfUpdateViewModel, and opens a restart dialog when the update
 * reports blockers. Both screens render WhatsNewContent inside an Island, and
 * WhatsNewLoadingContent supplies the footer text while an update runs.
 */
package com.jetbrains.toolbox.ui.views

import org.jetbrains.crystal.SecondaryText
import com.jetbrains.toolbox.i18n.gettext.I18n
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit

@Composable
fun WhatsNewIcon(selfUpdateViewModel: SelfUpdateViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val selfUpdates by selfUpdateViewModel.state.collectAsState()
    val storageManager = LocalStorageManager.current
    // Reading storage as state makes this composable recompose after the click handler writes the
    // new build number, so the icon disappears right away.
    val lastShownVersion = storageManager.storage.collectAsState().value.lastShownWhatsNewBuildNumber
    val whatsNewInCurrentVersion = selfUpdateViewModel.whatsNewInCurrentBuild
    // All three conditions are checked again on each recomposition, so the icon also vanishes once
    // an update becomes available.
    if (shouldShowWhatsNew(selfUpdates, whatsNewInCurrentVersion, lastShownVersion)) {
        val tooltip = i18n.tr("What's new in version {{version}}", "version" to selfUpdates.currentVersion)
        TooltipArea(tooltip) {
            // The click lambda is remembered with its captured values as keys, so a new lambda is
            // built only when one of them changes, such as a new selfUpdates state.
            IconButton(
                CrystalImageKeys.gift, enabled = true, contentDescription = tooltip,
                onClick = remember(
                    statisticsManager,
                    selfUpdates,
                    navigator,
                    whatsNewInCurrentVersion,
                    storageManager
                ) {
                    {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.OPEN
                            generator = FusEnums.UIGenerator.MOUSE
                            withSelf(selfUpdates.currentBuildNumber.toString())
                            source = FusEnums.UISource.HEADER
                        }
                        navigator.navigate(
                            Screen.WhatsNewInCurrentApp(
                                selfUpdates.currentNameAndVersion,
                                whatsNewInCurrentVersion
                            )
                        )
                        // Remember the shown build so the icon stays hidden until the next build
                        if (!Build.isSNAPSHOT) {
                            // In snapshot builds nothing is stored, so the icon keeps appearing
                            // for as long as the other conditions hold.
                            storageManager.storage.update {
                                it.copy(lastShownWhatsNewBuildNumber = Build.buildNumber)
                            }
                        }
                    }
                }
            )
        }
    }
}

/**
 * The stored build number must be strictly lower than the running one. With 100 stored and build
 * 101 running, it shows; with 101 stored, it is hidden; null means the notes were never opened, so
 * it shows.
 */
private fun shouldShowWhatsNew(
    selfUpdates: SelfUpdateViewState,
    whatsNewInCurrentVersion: WhatsNew?,
    lastShownWhatsNewBuildNumber: BuildNumber?
) = whatsNewInCurrentVersion != null
        && (lastShownWhatsNewBuildNumber == null || lastShownWhatsNewBuildNumber < Build.buildNumber)
        && !selfUpdates.updateAvailable


/**
 * To be used when there is a new available update, to offer it before the current app is updated.
 */
@Composable
fun WhatsNewInLatestApp(selfUpdateViewModel: SelfUpdateViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val updateInfo by selfUpdateViewModel.state.collectAsState()

    // When no update is available, the screen closes itself. LaunchedEffect(Unit) calls back once
    // each time this branch enters composition, not on every recomposition.
    if (!updateInfo.updateAvailable) {
        val navigator = LocalNavigator.current
        LaunchedEffect(Unit) {
            navigator.back()
        }
    }

    // This flag lives only while the screen is composed. It is set from the update result and
    // cleared by either dialog callback.
    var restartToUpdateDialogVisible by remember { mutableStateOf(false) }

    // allowNavigation is true only while an update is available or running.
    View(
        viewTitle = ViewTitle(trl("What's New in {{appName}}", "appName" to updateInfo.nameAndVersion)),
        allowNavigation = updateInfo.updateAvailable || updateInfo.updateRunning,
        footerVisible = true,
        footerContent = {
            val i18n = LocalI18n.current
            when {
                // While an update runs, the footer shows a loader with status text instead of the
                // button, so no second update can be started from here.
                updateInfo.updateRunning -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.heightIn(min = 3.unit)
                    ) {
                        Loader {
                            WhatsNewLoadingContent(i18n, updateInfo)
                        }
                    }
                }

                else -> {
                    // Both labels lead to the same non-forced update call; only the text differs,
                    // depending on whether the download has finished.
                    val actionText = if (updateInfo.updateDownloaded) i18n.tr("Update") else i18n.tr("Download")
                    Button(
                        actionText,
                        enabled = true,
                        primary = true,
                        onClick = remember(statisticsManager, updateInfo, selfUpdateViewModel) {
                            {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                    action = FusEnums.UIAction.UPDATE
                                    generator = FusEnums.UIGenerator.MOUSE
                                    withSelf(updateInfo.version)
                                    source = FusEnums.UISource.TOOLBOX_SETTINGS
                                }

                                // Only a HasBlockers result shows the dialog; any other result
                                // hides it. The dialog receives the counts of active connections
                                // and non-idle tools from the same state.
                                val result = selfUpdateViewModel.update(false)
                                restartToUpdateDialogVisible = result == SelfUpdateViewModel.UpdateResult.HasBlockers
                            }
                        },
                    )
                }
            }
        },
    ) {
        Island(paddingValues = PaddingValues()) {
            WhatsNewContent(updateInfo.whatsNew)
        }
    }

    if (restartToUpdateDialogVisible) {
        RestartToUpdateDialog(
            updateInfo.activeConnectionsCount,
            updateInfo.nonIdleToolsCount,
            onRestart = remember(
                selfUpdateViewModel
            ) {
                { _ ->
                    restartToUpdateDialogVisible = false
                    // The dialog is hidden first, then the update is retried with forceUpdate set;
                    // the result of this call is ignored.
                    selfUpdateViewModel.update(forceUpdate = true)
                }
            },
            onCancel = remember {
                { _ ->
                    restartToUpdateDialogVisible = false
                }
            })
    }
}

/**
 * To be used when the latest application is the current app, to show what's new in it.
 * Does not contain any FUS logging.
 */
@Composable
fun WhatsNewInCurrentApp(nameAndVersion: String, whatsNew: WhatsNew) {

    // Only the title and content are passed, so this view gets View's default navigation and
    // footer settings.
    View(ViewTitle(trl("What's New in {{appName}}", "appName" to nameAndVersion))) {
        Island(paddingValues = PaddingValues()) {
            WhatsNewContent(whatsNew)
        }
    }

}

/**
 * What the update is doing while it runs: downloading (with how far), or installing.
 */
@Composable
private fun WhatsNewLoadingContent(i18n: I18n, updateInfo: SelfUpdateViewState) {
    // The progress is a fraction that is scaled and truncated for display: 0.374 becomes "37".
    // When the state has no progress flow, progress is null and the text shows no percentage.
    val progress = updateInfo.downloadingProgress?.collectAsState()?.value
    SecondaryText(
        when {
            // The downloaded check comes first, so the installing text wins even if a progress
            // value is still present.
            updateInfo.updateDownloaded -> i18n.tr("Installing the update…")
            progress != null -> i18n.tr("Downloading the update… ({{percent}}%)", "percent" to (progress * 100).toInt().toString())
            else -> i18n.tr("Downloading the update…")
        }
    )
}
