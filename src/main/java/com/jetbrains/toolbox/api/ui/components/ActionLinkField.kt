/*
 * Holds the link's action in a mutable flow, so the action can be replaced after the field is
 * built.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A link that runs an action.
 */
class ActionLinkField(action: RunnableActionDescription) : BaseUiField() {
  val actionState: MutableStateFlow<RunnableActionDescription> = MutableStateFlow(action)
}
