/*
 * Builds a cold flow of action models from the environment's plugin-provided actions, translating
 * each description through i18n and re-emitting every update; it emits nothing when the feature or
 * its actions are missing.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun pluginProvidedActions(
    environmentViewModel: DevEnvironmentViewModel,
    i18n: I18n
): Flow<List<ActionModel>> = flow {

    // singleOrNull gives null for zero or several matching features, so either case ends the flow
    // empty.
    val actionsFlow =
        environmentViewModel.getFeatures().filterIsInstance<DevEnvironmentFeature.WithPluginProvidedActions>()
            .singleOrNull()
            ?: return@flow

    val actions = actionsFlow.actions ?: return@flow

    // Each new action list is mapped as a whole.
    val mappedActions = actions.mapState { actionsList ->
        actionsList.map { ActionModel.fromActionDescription(it, i18n) }
    } ?: return@flow

    // A StateFlow never completes, so this collects for the lifetime of the flow
    mappedActions.collect { emit(it) }
}
