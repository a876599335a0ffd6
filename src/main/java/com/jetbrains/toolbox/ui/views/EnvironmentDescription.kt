/*
 * Renders the description area of a remote environment card in Compose: a live bandwidth line, the
 * description or error text with links, a notice about tool updates ready to apply, and a
 * low-resources warning. EnvironmentDescription computes the text once into a remembered state.
 * EnvironmentDescriptionDetails reads that state, and descriptionUpdate rewrites it from a
 * LaunchedEffect whenever environment.description changes. A separate helper logs a statistics
 * counter when a remote project is clicked.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.formatting.humanMemorySize
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.HighlightTarget
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Fills the counter's plugin, environment and project fields from the environment id and the
 * project's id, and tags the remote provider view as the source.
 */
internal fun sendProjectClickEvent(statisticsManager: StatisticsManager, remoteEnvironmentId: DevEnvironmentId?, project: FileSystemProjectViewState) {
    // With no environment id, the function returns and nothing is logged.
    val environmentId = remoteEnvironmentId ?: return

    statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteProjectClick) {
        pluginId = environmentId.providerId.id
        this.environmentId = environmentId.environmentId
        this.project = project.projectId.value
        source = FusEnums.UISource.REMOTE_PROVIDER_VIEW
    }
}

@Composable
fun EnvironmentBandwidthIndicator(environmentViewState: RemoteEnvironmentViewState) {
    // Starting from null means nothing is drawn until the first usage sample arrives from the
    // flow.
    val currentData by environmentViewState.bandwidthUsage.collectAsState(null)

    // Both speeds are converted to Long before formatting, while the two totals are formatted as
    // they are.
    currentData?.let { newData ->
        Text("↑ ${newData.upSpeedBytes.toLong().humanMemorySize()}/s Σ${newData.upBytesTotal.humanMemorySize()}    ↓ ${newData.downSpeedBytes.toLong().humanMemorySize()}/s Σ${newData.downBytesTotal.humanMemorySize()}")
    }
}

@Composable
internal fun EnvironmentDescription(
    environment: RemoteEnvironmentViewState,
    environmentStatus: ConnectionStatus,
    installedTools: List<InstalledToolViewState>,
    modifier: Modifier = Modifier,
    openEnvironment: (GatewayEnvironmentTab, HighlightTarget?) -> Unit,
    onRestartRequest: () -> Unit,
    onShowMoreInfoRequest: () -> Unit,
    onShowTroubleshootingRequest: () -> Unit = {}
) {
    val i18n = LocalI18n.current
    WithContentColor(CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body2) {

        // An error state shows its error text instead of the plain description
        val errorDescription = (environment.description as? EnvironmentDescription.Error)?.error?.let { e ->
            val description: LocalizableString? = if (e is EnvironmentError) {
                // An EnvironmentError may have no localized text, which leaves the description
                // null.
                e.localized
            } else {
                // Any other throwable contributes only its class name, so an IllegalStateException
                // fills the placeholder with "IllegalStateException".
                trl("Fatal error: {{exception}}", "exception" to e::class.java.simpleName)
            }

            // A null result here lets the plain description be used instead in the initial state
            // below.
            description?.localize(i18n)
        }

        // remember keeps this first value across recompositions. Later changes arrive only through
        // the LaunchedEffect at the end, so without that effect the text would stay frozen.
        val descriptionState = remember { mutableStateOf(errorDescription ?: environment.description.description?.localize(i18n)) }

        EnvironmentBandwidthIndicator(environment)

        // An empty string hides the details just as null does.
        FadeInOut(descriptionState.value.isNullOrEmpty().not(), modifier.fillMaxWidth(), defaultVerticalExpandTransition, defaultVerticalShrinkTransition) {
            EnvironmentDescriptionDetails(environment, i18n, descriptionState, onShowMoreInfoRequest, onRestartRequest)
        }

        // A tool counts only if its update is ready to apply and the tool is idle. Tools with no
        // update item are left out, because null is not equal to true.
        val updatableTools = installedTools.filter { it.updateItem?.isReadyToApply == true && it.isIdle }
        // The notice also stays hidden while the connection status is not active.
        FadeInOut(
            visible = updatableTools.isNotEmpty() && environmentStatus.isActive,
            modifier = modifier.fillMaxWidth(),
            enter = defaultVerticalExpandTransition,
            exit = defaultVerticalShrinkTransition
        ) {
            GatewayProviderViewUpdatableToolsMessage(updatableTools, i18n, openEnvironment)(this)
        }

        FadeInOut(environment.lowResourcesWarning, modifier.fillMaxWidth(), defaultVerticalExpandTransition, defaultVerticalShrinkTransition) { warning ->
            GatewayProviderViewLowResourcesWarning(i18n, openEnvironment)(this, warning)
        }

        // The key is the description object, so the effect reruns for each new description. It
        // also runs on first composition, where it writes the same value again.
        LaunchedEffect(environment.description) {
            // The errorDescription passed here is the one computed during the recomposition that
            // triggered the effect.
            descriptionUpdate(errorDescription, environment, i18n, descriptionState)
        }
    }
}

/**
 * The description text; an environment in error adds the links that show more about the error
 * and reconnect.
 */
@Composable
private fun EnvironmentDescriptionDetails(
    environment: RemoteEnvironmentViewState,
    i18n: I18n,
    descriptionState: MutableState<String?>,
    onShowMoreInfoRequest: () -> Unit,
    onRestartRequest: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(0.25.unit)) {
        Text(descriptionState.value.orEmpty())
        // The links appear if either the view state flags an error or the description is an Error.
        // A flagged error with an ordinary description still gets them.
        if (environment.inErrorState || environment.description is EnvironmentDescription.Error) {
            HorizontalZebra(1.unit) {
                with(GatewayProviderViewEnvironmentDescriptionLinks(i18n, onShowMoreInfoRequest, onRestartRequest)) { invoke() }
            }
        }
    }
}

/**
 * The error text, when there is one, takes priority over the plain description.
 */
private fun descriptionUpdate(
    errorDescription: String?,
    environment: RemoteEnvironmentViewState,
    i18n: I18n,
    descriptionState: MutableState<String?>,
) {
    // This is the same expression as the initial state value, so the first composition and later
    // updates give the same priority to the error text.
    descriptionState.value = errorDescription ?: environment.description.description?.localize(i18n)
}
