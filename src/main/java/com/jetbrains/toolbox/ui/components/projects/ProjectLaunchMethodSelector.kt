package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit

/**
 * The launch methods a selector offers and the one chosen, the first at the start.
 */
class LaunchMethodViewModel(
    selected: LaunchMethodViewState,
    val options: List<LaunchMethodViewState> = listOf(selected),
) {
    val selected: MutableState<LaunchMethodViewState> = mutableStateOf(selected)
}

/**
 * The icon of the chosen launch method; unless [showOnlySelectedOption], a click lists the others
 * to choose from.
 */
@Composable
fun ProjectLaunchMethodSelector(model: LaunchMethodViewModel, showOnlySelectedOption: Boolean = false) {
    val icon = @Composable { ToolIcon(model.selected.value.icon, size = 2.unit) }
    if (showOnlySelectedOption || model.options.size < 2) return icon()
    val items = model.options.map { option ->
        MenuItem(onClick = { model.selected.value = option }, accessibleContent = option.name, content = { Text(option.name) })
    }
    Menu(items) { icon() }
}
