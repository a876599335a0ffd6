/*
 * Draws an on/off setting row. The String overload wraps its label in Text and hands everything to
 * the composable-label overload, which lays out a label column and a trailing switch. A row click
 * and a switch toggle both report the flipped value through onCheckedChanged. The caller owns the
 * checked state and must pass the new value back for the switch to move.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SwitchDefaults
import org.jetbrains.crystal.geometry.unit

/**
 * An on/off setting: its [label], an optional [subtitle] under it, and a switch; a click anywhere
 * on the row flips it. A disabled (or locked) preference shows its value and takes no clicks.
 */
@Composable
fun BooleanPreference(
    checked: Boolean,
    label: String,
    onCheckedChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = true,
) = BooleanPreference(checked, { Text(label) }, onCheckedChanged, modifier, subtitle, enabled)

@Composable
fun BooleanPreference(
    checked: Boolean,
    label: @Composable () -> Unit,
    onCheckedChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = true,
) {
    // The whole row is clickable with the Switch role and sends !checked; with enabled false the
    // click is ignored.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Switch) { onCheckedChanged(!checked) }
            .padding(defaultFieldPaddings),
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label column take all the width the switch leaves, which pushes the
        // switch to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(0.25.unit)) {
            label()
            // A null subtitle draws nothing, so the label stands alone in the column.
            if (subtitle != null) SecondaryText(subtitle)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChanged, enabled = enabled, colors = SwitchDefaults.colors())
    }
}
