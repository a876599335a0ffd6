/*
 * Renders the form's fields inside the caller's column, passing a plain Modifier with nothing
 * added.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.ScrollableFormFields(
    form: GatewayUiFormScope,
) {
    form.fields(Modifier)
}
