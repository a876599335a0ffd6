package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * Represents a subscription item in a pack.
 *
 * @param description Human-readable description of the item.
 * @param background Visual background for the product item.
 */
data class SubscriptionItem(
  val description: LocalizableString,
  val background: SubscriptionItemBackground,
)
