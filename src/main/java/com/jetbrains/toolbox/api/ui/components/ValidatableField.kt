package com.jetbrains.toolbox.api.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * UI field whose content can be checked by a validator.
 */
interface ValidatableField<T : Any?> : UiField {
    /**
     * The flow may hold null instead of a validator function.
     */
    val validatorState: StateFlow<((T) -> ValidationResult?)?>
    /**
     * This is mutable, so content can also be set programmatically.
     */
    val contentState: MutableStateFlow<T>
}
