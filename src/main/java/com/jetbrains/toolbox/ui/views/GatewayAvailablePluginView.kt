/*
 * Shows the details page for a plugin that is available but not yet installed. The page is an
 * island with the plugin's name as the title, its description in a scrolling column, and a footer.
 * Which footer appears depends on whether the plugin is bundled. Each composable collects the view
 * model's state flow itself, so all of them recompose from the same state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.components.layout.IslandView
import com.jetbrains.toolbox.ui.components.layout.NavigateBackLink
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.gateway.AvailablePluginOverviewViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun GatewayAvailablePluginOverviewView(viewModel: AvailablePluginOverviewViewModel) {
  val viewState = viewModel.state.collectAsState().value
  val availablePluginViewState = viewState.availablePlugin

  // The back link is shown only while the state does not report the plugin as already installed.
  IslandView(
    viewTitle = ViewTitle(notr(availablePluginViewState.name)),
    backLink = { if (viewState.alreadyInstalled.not()) NavigateBackLink() },
    footerContent = {
      if (availablePluginViewState.bundled) {
        BundledPluginViewFooter(viewModel)
      }
      else {
        MarketplacePluginViewFooter(viewModel)
      }
    },
    islandPaddings = PaddingValues(start = 1.unit, top = 0.unit, end = 1.unit, bottom = 1.unit),
  ) {
    ScrollableColumn(
      modifier = Modifier.fillMaxSize(),
      contentPadding = PaddingValues((2.5.unit))
    ) {
     // The description goes through the current i18n lookup, while the title is wrapped with notr
     // and shown as is.
     Text(LocalI18n.current.tr(availablePluginViewState.description))
    }
  }
}

@Composable
private fun MarketplacePluginViewFooter(viewModel: AvailablePluginOverviewViewModel) {
  val i18n = LocalI18n.current

  val viewState = viewModel.state.collectAsState().value
  val availablePluginViewState = viewState.availablePlugin
  // An action counts as running exactly when actionProgress is non-null, and this flag switches
  // both fades in opposite directions.
  val actionInProgress = availablePluginViewState.actionProgress != null

  // The install button and the progress loader replace each other while an action runs
  Box(contentAlignment = Alignment.TopStart) {
    FastFadeInOut(visible = actionInProgress.not()) {
      // The click lambda is remembered per view model, so recompositions pass the same callback.
      Button(
        i18n.tr("Install {{pluginName}}", "pluginName" to availablePluginViewState.name),
        onClick = remember(viewModel) { { viewModel.install() } }
      )
    }
    FastFadeInOut(visible = actionInProgress) {
      // Returns early when no progress object exists, so the loader never reads a null value, for
      // example while it fades out.
      val actionProgress = availablePluginViewState.actionProgress ?: return@FastFadeInOut
      // Progress value and message are separate flows, so the loader updates without a new outer
      // state.
      val progressValue by actionProgress.value.collectAsState()
      val progressMessageState by actionProgress.state.collectAsState()
      Loader(
        progress = progressValue,
        modifier = Modifier.heightIn(min = 3.unit),
      ) {
        SecondaryText(progressMessageState.title.localize(i18n))
      }
    }
  }
}

@Composable
private fun BundledPluginViewFooter(viewModel: AvailablePluginOverviewViewModel) {
  val i18n = LocalI18n.current
  val viewState = viewModel.state.collectAsState().value
  val availablePluginViewState = viewState.availablePlugin

  // Bundled plugins are labelled "Enable" but run the same install call as marketplace plugins,
  // with no progress loader.
  Button(
    i18n.tr("Enable {{pluginName}}", "pluginName" to availablePluginViewState.name),
    onClick = remember(viewModel) { { viewModel.install() } }
  )
}
