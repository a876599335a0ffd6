/*
 * Closed set of modifiers a field can carry: disabled, or an error message given as plain or
 * localizable text.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString

sealed interface FieldModifier {
    class Disabled : FieldModifier

    @Deprecated("Error message for this modifier doesn't support localization. Use LocalizableError instead")
    class Error(val message: String) : FieldModifier

    class LocalizableError(val message: LocalizableString) : FieldModifier
}
