/*
 * Renders a checkbox that shows and toggles whether usage statistics reporting is allowed, reading
 * the flag from the view model's state and passing each change back through its setter.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel

import org.jetbrains.crystal.Checkbox

@Composable
internal fun AllowStatsCheckbox(viewModel: EndUserAgreementViewModel) {
  val i18n = LocalI18n.current
  // Collecting as state recomposes this view on every new state, so the checkmark follows the view
  // model rather than local UI state.
  val state by viewModel.state.collectAsState()

  Checkbox(
    text = i18n.tr(
      "Help JetBrains to improve {{appName}} by sending anonymous usage statistics",
      "appName" to "Toolbox App"
    ),
    checked = state.statisticsReportingAllowed,
    onCheckedChange = viewModel::setStatisticsReportingAllowed
  )
}
