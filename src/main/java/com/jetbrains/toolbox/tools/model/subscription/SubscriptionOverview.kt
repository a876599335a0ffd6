package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * [description] A concise overview of the value provided by this pack.
 * [toolCategories] is a group of product entries. Each group contains a list of items.
 *
 * [callToAction] for the subscription.
 */
data class SubscriptionOverview(
  val description: LocalizableString,
  val toolCategories: List<ToolCategory>,
  val callToAction: CallToAction,
)
