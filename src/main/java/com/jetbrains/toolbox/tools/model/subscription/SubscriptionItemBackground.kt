package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.platform.image.ImageData

/**
 * Represents the background visual effect for a product item in a subscription pack.
 * It consists of a static image and an animation for dynamic visual transitions.
 *
 * @param image The static background image displayed for the product item.
 * @param heightRatio Ratio representing how much of the item's height this background should occupy.
 * @param animation The animation to apply during a UI-driven transition (e.g., hover or focus),
 * which starts at 0% and progresses to 100%.
 */
data class SubscriptionItemBackground(
  val image: ImageData,
  val heightRatio: Float,
  val animation: SubscriptionItemAnimation,
)
