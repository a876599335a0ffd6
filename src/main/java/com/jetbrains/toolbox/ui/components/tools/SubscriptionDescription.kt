/*
 * Shows a subscription's localized description as tagged text, placing the AI assistant icon
 * inline before the product name. The text replacement inserts a tag whose key matches the one
 * entry in the icons map, so TaggedText can swap the tag for the icon.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

/**
 * A top-level value, so every composition passes the same lambda instance in the icons map.
 */
private val aiAssistantIconContent: @Composable () -> Unit = { AiAssistantIcon() }

internal class SubscriptionDescription(
  private val subscription: SubscriptionViewState,
  private val i18n: I18n
) {
  @Composable
  public operator fun invoke() {
    // Prefix the product name with its inline icon tag
    val description: String = subscription.description.localize(i18n)
        .replace("AI Assistant", "[icon]ai-assistant[/icon] AI Assistant")
    TaggedText(description, Modifier.heightIn(min = 5.25.unit),
        icons = mapOf("ai-assistant" to aiAssistantIconContent))
  }
}

/**
 * The AI assistant's icon, inline in a subscription's description.
 */
@Composable
internal fun AiAssistantIcon() = Icon(GatewayImageKeys.aiAssistant, null)
