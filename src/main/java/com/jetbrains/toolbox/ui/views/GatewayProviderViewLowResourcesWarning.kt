/*
 * Shows a low-resource warning as tagged text with a Details link that opens the environment's
 * Tools tab.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.HighlightTarget

internal class GatewayProviderViewLowResourcesWarning(
  private val i18n: I18n,
  private val openEnvironment: (GatewayEnvironmentTab, HighlightTarget?) -> Unit,
) {
  @Composable
  operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope, lowResourcesWarning: LowResourceWarning) {
    // The translated template puts the warning title, localized with the same I18n, before a
    // [link]-tagged Details label, which is what makes that label clickable.
    val warningMessage =
      i18n.tr("{{warningMessageText}}  [link]Details[/link]", "warningMessageText" to lowResourcesWarning.title.localize(i18n))

    // A click on any tag opens the Tools tab with no highlight target.
    TaggedText(warningMessage, onTagClick = {
      openEnvironment(GatewayEnvironmentTab.Tools, null)
    })
  }
}
