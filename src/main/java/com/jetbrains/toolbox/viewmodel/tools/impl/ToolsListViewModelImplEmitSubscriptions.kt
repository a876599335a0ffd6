/*
 * Builds the stream of subscriptions shown in the tools list. When connected to TbE it emits one
 * Empty value. Otherwise it combines the available subscriptions with the license collection,
 * keeping only active JBALicenseInfo entries. The first matching sales code then chooses between
 * showing nothing, showing only the APP subscription, or showing every subscription. Each shown
 * subscription is mapped through SubscriptionViewState.of.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.licensing.JBALicenseInfo
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<DisplayedAvailableSubscriptions.Subscriptions>.emitSubscriptions(
    impl: ToolsListViewModelImpl,
    connectedToTbe: Boolean,
) {
    // emitAll forwards every value of whichever flow the branch picks to this collector,
    // suspending while it collects.
    emitAll(
        flow = if (connectedToTbe) {
            flowOf(DisplayedAvailableSubscriptions.Subscriptions.Empty)
        } else {
            // A null availableSubscriptionsProvider falls back to a SingleStateFlow over an empty
            // list, so license changes still produce values, with an empty subscription list.
            combineStates(
                impl.availableSubscriptionsProvider?.state ?: SingleStateFlow(emptyList()),
                impl.licenseInfoProvider.licenseCollection,
                { subscriptions, licenseCollection ->
                    val jbaLicenses = licenseCollection
                        .filter { license -> license.active && license is JBALicenseInfo }
                    when {
                        // An active ALL license: no subscriptions are displayed
                        jbaLicenses.filter(salesCode = AppSalesCode).licenses.isNotEmpty() -> {
                            // This check comes before the DulSalesCode one, so holding active
                            // licenses of both sales codes shows no subscriptions at all.
                            DisplayedAvailableSubscriptions.Subscriptions.Empty
                        }

                        // Limit displayed subscriptions to the app subscription only
                        jbaLicenses.filter(salesCode = DulSalesCode).licenses.isNotEmpty() -> {
                            // Example: with APP and two other subscriptions available, only the
                            // APP entry passes the filter.
                            DisplayedAvailableSubscriptions.Subscriptions(
                                subscriptions
                                    .filter { subscription -> subscription.id == SubscriptionId.registry.APP }
                                    .map(SubscriptionViewState::of),
                            )
                        }

                        // Otherwise all available subscriptions are displayed
                        else -> DisplayedAvailableSubscriptions.Subscriptions(
                            subscriptions.map(SubscriptionViewState::of),
                        )
                    }
                },
            )
        },
    )
}
