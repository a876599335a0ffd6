package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenu
import androidx.compose.material.ElevationOverlay
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.crystal.images.CrystalImageKeys

import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * One entry of a dropdown: a menu item, a select item, a section title or a separator.
 */
interface DropdownItem {
    val enabled: Boolean
    val readOnly: Boolean

    /** Drawn in the menu style's unsafe (danger) colors. */
    val unsafe: Boolean
    val tooltip: String?
    val accessibleContent: String?
    val testTag: String?
    val content: @Composable (isFocused: Boolean) -> Unit
}

/**
 * Marks a dropdown entry that is drawn as a separator line.
 */
interface Separator

/**
 * An entry of a [Select]; items that carry a value are [SelectItem]s.
 */
interface ISelectItem<out T> : DropdownItem

/**
 * The separator line between menu items.
 */
class MenuSeparator : DropdownItem, Separator {
    override val enabled: Boolean = false
    override val readOnly: Boolean = true
    override val unsafe: Boolean = false
    override val tooltip: String? = null
    override val accessibleContent: String? = null
    override val testTag: String? = null
    override val content: @Composable (isFocused: Boolean) -> Unit = {}
}

/** The space between the dropdown and the window's edge. */
val dropdownMenuInset: Dp = 0.5.unit

/** The padding above the first and below the last entry. */
val dropdownMenuVerticalPadding: Dp = 1.unit

/**
 * Dropdowns keep their own background color at every elevation.
 */
object DropdownElevationOverlay : ElevationOverlay {
    @Composable
    override fun apply(color: Color, elevation: Dp): Color = color
}

/**
 * The scrolling column of a dropdown's entries, at most [maxHeight] tall.
 */
@Composable
fun ScrollableDropdownContent(
    maxHeight: Dp = Dp.Unspecified,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Unbounded, the menu's own scrolling column holds it: a second scroll inside it has no height limit.
    val heightModifier = if (maxHeight == Dp.Unspecified) Modifier else Modifier.heightIn(max = maxHeight).verticalScroll(rememberScrollState())
    Column(heightModifier.then(modifier), content = content)
}

/**
 * A dropdown opened by clicking its [anchor]. Choosing an enabled, writable entry calls
 * [onValueChange] with it and closes the dropdown.
 */
@Composable
fun Dropdown(
    items: List<DropdownItem>,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    onValueChange: (DropdownItem) -> Unit,
    enabled: Boolean = true,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication = rememberDefaultIndication(1.unit),
    anchor: @Composable () -> Unit,
) {
    val close = {
        expandedState.value = false
        onClose()
    }
    Box(modifier) {
        Box(
            Modifier
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = anchorIndication,
                    enabled = enabled,
                    role = Role.DropdownList,
                ) {
                    if (expandedState.value) {
                        close()
                    } else {
                        expandedState.value = true
                        onOpen()
                    }
                }
                .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
        ) {
            anchor()
        }
        DropdownContent(expandedState.value, items, dropdownModifier, maxHeight, close) { item ->
            onValueChange(item)
            close()
        }
    }
}

@Composable
internal fun DropdownContent(
    expanded: Boolean,
    items: List<DropdownItem>,
    modifier: Modifier,
    maxHeight: Dp,
    onDismiss: () -> Unit,
    onChoose: (DropdownItem) -> Unit,
) {
    val style = LocalMenuStyle.current
    val shape = RoundedCornerShape(style.cornerRadius)
    WithContentColor(style.contentColor, LocalElevationOverlay provides DropdownElevationOverlay) {
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
            modifier = modifier.background(style.backgroundColor.current, shape),
        ) {
            ScrollableDropdownContent(maxHeight) {
                for (item in items) {
                    if (item is Separator) {
                        Box(
                            Modifier.padding(style.separatorPadding).fillMaxWidth().height(1.dp)
                                .background(style.separatorColor.current)
                        )
                    } else {
                        DropdownEntry(item) { onChoose(item) }
                    }
                }
            }
        }
    }
}

@Composable
private fun DropdownEntry(item: DropdownItem, onClick: () -> Unit) {
    val style = LocalMenuStyle.current
    var hovered by remember { mutableStateOf(false) }
    val active = item.enabled && !item.readOnly
    val background = when {
        !active || !hovered -> Color.Transparent
        item.unsafe -> style.unsafeIndicationColor.current
        else -> style.indicationColor.current
    }
    val color = if (item.unsafe) style.unsafeContentColor else style.contentColor
    var entry = Modifier
        .fillMaxWidth()
        .hoverable({ hovered = true }, { hovered = false })
        .background(background, RoundedCornerShape(0.5.unit))
    if (active) {
        entry = entry.clickable(onClick = onClick).pointerHoverIcon(PointerIcon.Hand)
    }
    item.accessibleContent?.let { text -> entry = entry.semantics { contentDescription = text } }
    item.testTag?.let { entry = entry.testTag(it) }
    WithContentColor(if (item.enabled) color.current else color.current.copy(alpha = color.current.alpha * 0.5f)) {
        TooltipArea(item.tooltip) {
            Row(entry.padding(style.itemPaddingValues), verticalAlignment = Alignment.CenterVertically) {
                item.content(hovered)
            }
        }
    }
}

/**
 * The anchor of a select: the [content] followed by a chevron that turns over while [expanded].
 */
@Composable
fun SelectAnchor(expanded: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        content()
        Icon(CrystalImageKeys.expand, null, modifier = Modifier.rotate(if (expanded) 180f else 0f))
    }
}

/**
 * A dropdown choice of one value among [items]. The anchor shows the item whose value is [value];
 * choosing another calls [setValue]. [onFilterRequest], when given, is shown above the items to
 * filter them.
 */
@Composable
fun <T> Select(
    items: List<ISelectItem<T>>,
    value: T,
    setValue: (T) -> Unit,
    modifier: Modifier = Modifier,
    maxDropdownHeight: Dp = Dp.Unspecified,
    expanded: MutableState<Boolean> = remember { mutableStateOf(false) },
    isEnabled: Boolean = true,
    onFilterRequest: (@Composable () -> Unit)? = null,
) {
    val selected = items.firstOrNull { it is SelectItem<*> && it.value == value }
    Box(modifier) {
        Box(
            Modifier
                .clickable(enabled = isEnabled, role = Role.DropdownList) { expanded.value = !expanded.value }
                .pointerHoverIcon(if (isEnabled) PointerIcon.Hand else PointerIcon.Default)
        ) {
            SelectAnchor(expanded.value) {
                selected?.content?.invoke(false)
            }
        }
        val entries = if (onFilterRequest == null) items else listOf(FilterItem(onFilterRequest)) + items
        DropdownContent(expanded.value, entries, Modifier, maxDropdownHeight, { expanded.value = false }) { item ->
            @Suppress("UNCHECKED_CAST")
            if (item is SelectItem<*>) setValue((item as SelectItem<T>).value)
            expanded.value = false
        }
    }
}

/**
 * The filter field on top of a select's entries.
 */
private class FilterItem(field: @Composable () -> Unit) : DropdownItem {
    override val enabled: Boolean = true
    override val readOnly: Boolean = true
    override val unsafe: Boolean = false
    override val tooltip: String? = null
    override val accessibleContent: String? = null
    override val testTag: String? = null
    override val content: @Composable (isFocused: Boolean) -> Unit = { field() }
}
