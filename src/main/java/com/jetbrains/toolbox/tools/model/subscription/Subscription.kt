/*
 * Bundles a subscription's id, display name, icon, item and overview into one value.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.platform.image.ImageData

data class Subscription(
    val id: SubscriptionId,
    val name: String,
    val icon: ImageData,
    val item: SubscriptionItem,
    val overview: SubscriptionOverview
)
