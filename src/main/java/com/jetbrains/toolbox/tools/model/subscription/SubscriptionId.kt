/*
 * Wraps a pack name in a serializable inline id; the companion registry registers both named ids
 * when it is built and exposes them through all.
 */
package com.jetbrains.toolbox.tools.model.subscription

import kotlinx.serialization.Serializable

/**
 * Represents a specific subscription pack.
 */
@Serializable
@JvmInline
value class SubscriptionId(val value: String) {

  companion object {
    /**
     * Registry of the known [SubscriptionId] values.
     */
    val registry: SubscriptionRegistry = object : SubscriptionRegistry {
      private val registry = WritableRegistry<SubscriptionId>()

      override val APP: SubscriptionId = registry.register(SubscriptionId("All Products Pack"))
      override val DUL: SubscriptionId = registry.register(SubscriptionId("dotUltimate Pack"))

      // Delegates to the inner writable registry, whose all lists what was registered.
      override val all: List<SubscriptionId> by registry::all
    }
  }
}
