/*
 * Builds a subscription overview view model whose state first shows the subscription with an empty
 * tool list. The state is then replaced each time the tool state manager emits a new ordered tool
 * list. The create factory owns the mutable flow, and the view model only receives it as read-only
 * state.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

class SubscriptionOverviewViewModelImpl(
  override val state: StateFlow<SubscriptionOverviewViewState>
) : SubscriptionOverviewViewModel {

  companion object {

    fun create(
      subscription: Subscription,
      toolStateManager: ToolStateManager,
      coroutineScope: CoroutineScope
    ): SubscriptionOverviewViewModel {
      val initialState =
        SubscriptionOverviewViewState.of(
          subscription,
          emptyList()
        )

      val stateFlow =
        MutableStateFlow(initialState)

      // The collector runs in the caller's scope until that scope is cancelled, and the model is
      // returned before any tool list arrives.
      coroutineScope.async {
        toolStateManager.getOrderedTools().map { toolStates ->
          SubscriptionOverviewViewState.of(
            subscription,
            toolStates
          )
        }.collect { state ->
          stateFlow.value = state
        }
      }

      return SubscriptionOverviewViewModelImpl(stateFlow)
    }
  }
}
