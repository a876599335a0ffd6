/*
 * Checks that runValidations applies a field's validator and shows the result as a
 * LocalizableError modifier on that field. The mark is added when the field is invalid, replaced
 * rather than stacked when validation runs again, and removed once the field is valid.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow

class UiPageValidationTest {
    /**
     * Not a data class, so equality is by identity and the assertion checks that the validator's
     * own message object is attached.
     */
    private class Text(val text: String) : LocalizableString

    @Test
    fun `a plugin page marks an invalid field with the validator's message and clears the mark once the field is valid`() {
        val required = Text("Required")
        // The empty initial content is blank, so the first run yields Invalid with the required
        // message.
        val field = TextField(Text("Host"), "", validator = { if (it.isBlank()) ValidationResult.Invalid(required) else ValidationResult.Valid })
        val page = object : UiPage(MutableStateFlow<LocalizableString>(Text("New environment"))) {
            override val fields = MutableStateFlow<List<UiField>>(listOf(field, LabelField(Text("Not validated"))))
        }

        page.runValidations()
        val errors = field.modifiers.value.filterIsInstance<FieldModifier.LocalizableError>()
        assertEquals(listOf<LocalizableString>(required), errors.map { it.message })

        // A second run replaces the mark instead of adding another one.
        page.runValidations()
        assertEquals(1, field.modifiers.value.count { it is FieldModifier.LocalizableError })

        // Changing contentState does not clear the mark by itself in this test; it is checked only
        // after the next runValidations.
        field.contentState.value = "example.org"
        page.runValidations()
        assertTrue(field.modifiers.value.none { it is FieldModifier.LocalizableError })
    }
}
