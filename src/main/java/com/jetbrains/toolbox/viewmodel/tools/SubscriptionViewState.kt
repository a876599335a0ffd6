/*
 * Builds list-item state for one subscription. Unlike the overview state, its description and
 * background come from subscription.item, and toolNamesLookup flattens the tool names of every
 * overview category into one list.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground

data class SubscriptionViewState(
    val id: SubscriptionId,
    val name: String,
    val icon: ImageData,
    val description: LocalizableString,
    val background: SubscriptionItemBackground,
    val toolNamesLookup: List<String>,
) {
    companion object {
        fun of(subscription: Subscription): SubscriptionViewState {
            return SubscriptionViewState(
                id = subscription.id,
                name = subscription.name,
                icon = subscription.icon,
                description = subscription.item.description,
                background = subscription.item.background,
                toolNamesLookup = subscription.overview.toolCategories.fold(listOf<String>()) { acc, category -> acc + category.tools.map { tool ->
                    tool.name
                } },
            )
        }
    }
}
