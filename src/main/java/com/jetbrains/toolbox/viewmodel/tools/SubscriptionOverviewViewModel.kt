/*
 * Exposes the subscription overview as a StateFlow whose value may be null, so observers must
 * handle that case.
 */
package com.jetbrains.toolbox.viewmodel.tools

import kotlinx.coroutines.flow.StateFlow

interface SubscriptionOverviewViewModel {
    val state: StateFlow<SubscriptionOverviewViewState?>
}
