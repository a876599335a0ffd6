/*
 * Draws a row of toggle buttons, one for each item, and highlights the item whose value equals
 * selected. A click on a button reports that item's value through onChange. The caller holds the
 * selection state; this composable only reflects it. Inner buttons get square corners, and the
 * outer ends keep the theme's small rounded shape.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.ZeroCornerSize
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

@Composable
fun <T> ToggleButtonGroup(
    selected: T,
    values: List<ToggleButtonItem<T>>,
    onChange: (T) -> Unit
) {
    values.forEachIndexed { index, value ->
        // first - rounded start, last - rounded end
        val shape = when (index) {
            // When there is only one item, this branch wins, so that button's end corners are
            // square too.
            0 -> MaterialTheme.shapes.small.copy(topEnd = ZeroCornerSize, bottomEnd = ZeroCornerSize)
            values.size -1 -> MaterialTheme.shapes.small.copy(topStart = ZeroCornerSize, bottomStart = ZeroCornerSize)
            else -> RoundedCornerShape(0.dp)
        }

        val isSelected = selected == value.value

        // neighbouring buttons overlap their borders; the selected one is drawn on top
        val specialButtonModifier = Modifier
            .offset(ButtonDefaults.OutlinedBorderSize * -index, 0.dp)
            .zIndex(if (isSelected) 1f else 0f)

        Button(
            textContent = value.text,
            modifier = specialButtonModifier,
            primary = isSelected,
            shape = shape
        ) {
            // This fires on every click, even on the button that is already selected. The
            // highlight moves only when the caller passes a new selected value.
            onChange(value.value)
        }
    }
}
