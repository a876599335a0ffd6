/*
 * Renders one remote environment entry inside a column: a header row with an optional icon, the
 * environment name with optional secondary information, a connection indicator and an actions
 * menu, then a description block below it. The action list and installed tools arrive as Compose
 * State and are read during composition, so changes to them recompose the entry. Callbacks passed
 * to the description are wrapped in remembered lambdas keyed on their source, so the same instance
 * is reused across recompositions until that source changes.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.breakableStringProvider
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.ConnectionStatus as ConnectionStatusView
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.DropdownItem
import org.jetbrains.crystal.animations.HighlightTarget
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The ColumnScope receiver stacks the header row above the description, and onClick takes an
 * optional tab and highlight target, where null for both opens the environment without extra
 * context.
 */
@Composable
fun ColumnScope.EnvironmentItemContent(
  environment: RemoteEnvironmentViewState,
  environmentStatus: ConnectionStatus,
  onClick: (GatewayEnvironmentTab?, HighlightTarget?) -> Unit,
  actions: State<List<ActionModel>>,
  onShowMoreInfo: () -> Unit,
  onShowTroubleshootingTab: () -> Unit,
  i18n: I18n,
  contextMenuExpandedState: MutableState<Boolean>,
  installedTools: State<List<InstalledToolViewState>>,
) {
  val environmentSecondaryInformation = environment.secondaryInformation
  Row(Modifier.heightIn(getUnit(3)), Arrangement.End, Alignment.Top) {
    // When the environment has no icon, neither the icon nor its spacer is drawn, so the name
    // starts at the row's left edge.
    environment.icon?.let {
      alignedByBaseline {
        EnvironmentIcon(it.image(environment.id), environmentStatus, Modifier.size(getUnit(2)), getUnit(0.75), getUnit(0.25))
      }
      Spacer(Modifier.width(getUnit(0.75)))
    }
    // A weight of 1f gives the text all the width left after the icon and the trailing status row,
    // and baseline alignment lines it up with the other baseline-aligned children of this row.
    val itemModifier = Modifier.weight(1f).alignByBaseline()
    // Null or empty secondary information shows the name alone, so no trailing two-space separator
    // is added.
    if (environmentSecondaryInformation.isNullOrEmpty()) {
      breakableStringProvider(environment.name) { name ->
        Text(name, itemModifier)
      }
    }
    else {
      // The name, a two-space separator and the information are given as separate pieces, and only
      // the information span is coloured.
      breakableStringProvider(environment.name, "  ", environmentSecondaryInformation) { name ->
        val (_, separator, information) = breakableStrings
        // The secondary information follows the name in the secondary text colour.
        val secondaryColor = CrystalPalette.General.secondaryText.current
        Text(buildAnnotatedString {
          append(name)
          append(separator)
          withStyle(SpanStyle(color = secondaryColor)) { append(information) }
        }, itemModifier)
      }
    }
    Spacer(Modifier.width(getUnit(2)))
    Row(Modifier.heightIn(getUnit(3)).alignByBaseline(), Arrangement.Start, Alignment.CenterVertically) {
      // An active connection shows either the low-resource warning or a placeholder in place of
      // the status view, while an inactive one shows the status view plus a spacer before the
      // menu.
      if (environmentStatus.isActive) {
        if (environment.lowResourcesWarning != null) {
          LowResourceStatus()
        }
        else {
          ActiveConnectionStatusPlaceholder()
        }
      } else {
        ConnectionStatusView(environmentStatus)
        Spacer(Modifier.width(getUnit(0.75)))
      }
      val actionsValue = actions.value
      // With an empty action list the menu is left out entirely.
      if (actionsValue.isNotEmpty()) {
        val tr = i18n.tr("Environment actions")
        val actionsAsMenuItems: List<DropdownItem> = actionsValue.map { action ->
          if (action.parentDuplicate) {
            // Duplicated parent actions trigger the click handler without a tab or highlight target
            val onClickWithoutContext = remember(onClick) { { onClick(null, null) } }
            // Only parent-duplicate actions get an explicit click handler, and all other actions
            // use asMenuItem without one.
            action.asMenuItem(i18n, onClickWithoutContext)
          }
          else {
            action.asMenuItem(i18n)
          }
        }
        ItemMenu(tr, actionsAsMenuItems, expandedState = contextMenuExpandedState)
      }
    }
  }

  // This is keyed on the State object rather than its current value, so the lambda is rebuilt only
  // when a different State instance is passed in.
  val restartReference = remember(actions) { { environmentItemRestartAction(actions) } }
  val onShowMoreInfoReference = remember(onShowMoreInfo) { { onShowMoreInfo() } }
  val onShowTroubleshootingTabReference = remember(onShowTroubleshootingTab) { { onShowTroubleshootingTab() } }

  // Reading installedTools.value here subscribes this composable, so a new tool list recomposes
  // the description.
  EnvironmentDescription(
    environment = environment,
    environmentStatus = environmentStatus,
    installedTools = installedTools.value,
    openEnvironment = onClick,
    onRestartRequest = restartReference,
    onShowMoreInfoRequest = onShowMoreInfoReference,
    onShowTroubleshootingRequest = onShowTroubleshootingTabReference,
  )
}
