/*
 * Renders a row group as a wrapping Compose flow row of form fields, each drawn by
 * GatewayUiFormField in its own Box, and wraps the gateway AccountDropdown with a remembered
 * logout callback.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.ui.components.gateway.AccountDropdown
import org.jetbrains.crystal.geometry.getUnit

// Lays out the row's fields in a wrapping row; fields with a positive weight share the free space.
@Composable
internal fun RowGroup(rowFields: Array<RowGroup.RowField>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(getUnit(1)),
        verticalArrangement = Arrangement.spacedBy(getUnit(0.75)),
        itemVerticalAlignment = Alignment.CenterVertically
    ) {
        for (rowField in rowFields) {
            // A weight of zero or less gets a plain Modifier, because Compose's weight modifier
            // rejects values that are not above zero.
            val modifier = if (rowField.settings.weight <= 0.0f)
                Modifier
            else Modifier.weight(rowField.settings.weight)
            Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                GatewayUiFormField(rowField.field)
            }
        }
    }
}

@Composable
fun AccountDropdown(
    name: String,
    logout: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on logout, so the same lambda instance survives recompositions until a different
    // logout is passed.
    val cb = remember(logout) {
        { logout() }
    }
    // Passing modifier second with logout named resolves to the imported AccountDropdown, not to
    // this function.
    AccountDropdown(name, modifier, logout = cb)
}
