/*
 * Builds the state for a subscription's overview screen. Id, name and icon are copied from the
 * Subscription. Description, categories and call-to-action come from its overview section, and
 * each category becomes a ToolCategoryViewState built against the set of installed tool
 * descriptions.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.subscription.CallToAction
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId

data class SubscriptionOverviewViewState(
    val id: SubscriptionId,
    val name: String,
    val icon: ImageData,
    val description: LocalizableString,
    val toolCategories: List<ToolCategoryViewState>,
    val callToAction: CallToAction,
) {
    companion object {
        /**
         * Only the ToolDescription half of each installed pair is used; the ChannelId is dropped.
         */
        fun of(subscription: Subscription, installedTools: List<Pair<ChannelId, ToolDescription>>): SubscriptionOverviewViewState {
            return SubscriptionOverviewViewState(
                id = subscription.id,
                name = subscription.name,
                icon = subscription.icon,
                description = subscription.overview.description,
                toolCategories = subscription.overview.toolCategories.map {
                    // The inner it is the installed pair and shadows the category it. The
                    // description set is rebuilt for every category, and duplicate descriptions
                    // collapse into one entry.
                    ToolCategoryViewState.of(it, installedTools.map { it.second }.toSet())
                },
                callToAction = subscription.overview.callToAction,
            )
        }
    }
}
