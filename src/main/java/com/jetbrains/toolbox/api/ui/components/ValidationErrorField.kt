package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

/**
 * Markup of validation error field in the UI.
 * @property textState The text describing the validation failure.
 */
sealed class ValidationErrorField : BaseUiField() {
  /**
   * The class is sealed, so every subclass lives in this package and module. Callers get one
   * through the factory functions. The text is read-only here, so the immutable variant changes
   * only when the caller's flow changes.
   */
  abstract val textState: StateFlow<LocalizableString>
}

/**
 * Immutable implementation of [ValidationErrorField].
 */
fun ValidationErrorField(textState: StateFlow<LocalizableString>): ValidationErrorField =
        ValidationErrorFieldImmutable(textState)

/**
 * All-mutable implementation of [ValidationErrorField].
 */
fun ValidationErrorField(text: LocalizableString): ValidationErrorFieldMutable =
        ValidationErrorFieldMutable(text)

/**
 * Read-only implementation of [ValidationErrorField].
 */
private class ValidationErrorFieldImmutable(
override val textState: StateFlow<LocalizableString>
) : ValidationErrorField()
