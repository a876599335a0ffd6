/*
 * Pairs a freshness stage with an ISO-8601 expiry instant, and allows an upgrade only to a
 * shorter-period stage while that instant is unexpired.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class FreshnessPeriod(
    val freshness: Freshness,
    @Serializable(InstantIso8601Serializer::class)
    val until: Instant
) {
    fun isFresh(): Boolean = when (freshness) {
        // Installed never counts as fresh, whatever until holds.
        Freshness.Installed -> false
        else -> until > Clock.System.now()
    }

    fun canBeUpgradedTo(targetFreshness: Freshness): Boolean {
        return if (this.isFresh()) {
            // E.g. Revealed (30) upgrades to Explored (14), not to Unseen (120).
            freshness.days.days > targetFreshness.days.days
        } else false
    }
}
