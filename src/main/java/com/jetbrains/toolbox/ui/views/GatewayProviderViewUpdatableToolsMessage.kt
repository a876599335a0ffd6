/*
 * Builds a localized summary of the tools that have updates and shows it as tagged text whose View
 * link opens the environment's Tools tab.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.HighlightTarget

internal class GatewayProviderViewUpdatableToolsMessage(
  private val updatableTools: List<InstalledToolViewState>,
  private val i18n: I18n,
  private val openEnvironment: (GatewayEnvironmentTab, HighlightTarget?) -> Unit,
) {
  @Composable
  operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
    // Zero, one or two tools are named in full; with more, the first two are named and the rest
    // are counted through the plural form. For example, five tools A to E pass 3 as both the
    // plural count and the third argument, giving "Update available for A, B, and 3 more".
    val updatableToolsText = when (updatableTools.size) {
      // This text has no link tag, so there is nothing to click.
      0 -> i18n.tr("No updates available")
      1 -> i18n.tr("Update available for {{tool}}  [link]View[/link]", "tool" to updatableTools[0].name)
      2 -> i18n.tr(
        "Update available for {{tool1}} and {{tool2}}  [link]View[/link]",
        "tool1" to updatableTools[0].name,
        "tool2" to updatableTools[1].name
      )

      else -> trn(
        i18n,
        "Update available for {0}, {1}, and 1 more  [link]View[/link]",
        "Update available for {0}, {1}, and {2,number,integer} more  [link]View[/link]",
        updatableTools.size - 2,
        updatableTools[0].name, updatableTools[1].name, updatableTools.size - 2
      )
    }

    // A click on the View tag opens the Tools tab with no highlight target.
    TaggedText(updatableToolsText, onTagClick = {
      openEnvironment(GatewayEnvironmentTab.Tools, null)
    })
  }
}
