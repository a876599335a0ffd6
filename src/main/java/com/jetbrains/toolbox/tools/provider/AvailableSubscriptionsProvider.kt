/*
 * Publishes the current list of subscriptions as a StateFlow that observers can collect.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.subscription.Subscription
import kotlinx.coroutines.flow.StateFlow

interface AvailableSubscriptionsProvider {
    val state: StateFlow<List<Subscription>>
}
