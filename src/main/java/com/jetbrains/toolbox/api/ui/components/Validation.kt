/*
 * Runs field validators and shows their outcome as an error modifier: runValidations calls
 * validate on each validatable field of a page, which applies the stored validator to the current
 * content and replaces any earlier error.
 */
package com.jetbrains.toolbox.api.ui.components

import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapNotNull

/**
 * Helper method for running all validations in a [UiPage].
 */
public fun UiPage.runValidations() {
    fields.value
        .mapNotNull { it as? ValidatableField<*> }
        .forEach { it.validate() }
}

/**
 * Helper method for running validation for a single [ValidatableField].
 */
public fun <T> ValidatableField<T>.validate() {
    if (this !is BaseUiField) return

    // With no validator set, the field counts as valid.
    @Suppress("UNCHECKED_CAST")
    val validationResult = validatorState.value?.let {
        val validator = it as T.() -> ValidationResult
        contentState.value.validator()
    } ?: ValidationResult.Valid

    // Removing old errors first leaves a valid field with none and an invalid one with exactly
    // one.
    val newModifiers = modifiers.value.filter {
        it !is FieldModifier.LocalizableError
    }.toMutableList()

    if (!validationResult.valid)
        newModifiers.add(FieldModifier.LocalizableError(validationResult.errorMessage!!))

    modifiers.value = newModifiers

    flowOf(1,2,3).mapNotNull {  }

}
