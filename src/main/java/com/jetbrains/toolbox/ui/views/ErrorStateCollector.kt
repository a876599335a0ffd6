/*
 * Calls the callback when any modifier in any given list is an error, then emits one Unit either
 * way.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.api.ui.components.FieldModifier
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Unit>.emitErrorState(
    vararg fieldModifiers: List<FieldModifier>,
    onErrorModifierAdded: () -> Unit,
) {
    if (fieldModifiers.toList().flatten().any { it.isError() }) {
        onErrorModifierAdded()
    }
    emit(Unit)
}
