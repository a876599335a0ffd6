/*
 * Models the subscriptions list as either still loading or loaded; Empty is one shared loaded
 * instance holding no subscriptions.
 */
package com.jetbrains.toolbox.viewmodel.tools

sealed interface DisplayedAvailableSubscriptions {

    data object Loading : DisplayedAvailableSubscriptions

    data class Subscriptions(
        val subscriptions: List<SubscriptionViewState>,
    ) : DisplayedAvailableSubscriptions {

        companion object {

            val Empty: Subscriptions = Subscriptions(emptyList())
        }
    }
}
