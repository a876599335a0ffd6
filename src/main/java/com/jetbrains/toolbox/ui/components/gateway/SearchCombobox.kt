/*
 * Renders a searchable single-choice dropdown. A bordered field shows the item whose value matches
 * the given value, and a click on it opens a menu with a filter input above a scrollable list of
 * matching items. The open state has three steps, Closed, Opened and Closing, held by the main
 * composable and passed to the helpers. The menu is expanded only while the state is Opened, and
 * closing goes through Closing on a timed coroutine before the filter text is reset. The filter
 * text decides both which items are listed and which part of each label is highlighted. Choosing
 * an item reports its value through onChange and starts closing the menu.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Divider
import androidx.compose.ui.composed
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.layout.ScrollableColumn
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastForEachIndexed

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.ui.components.IconField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.splitTextIncludingSubstrings
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.image.toImageData
import com.jetbrains.toolbox.ui.splitTextIncludingSubstrings
import com.jetbrains.toolbox.ui.views.GatewayUiFormField

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.crystal.DropdownElevationOverlay
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.MenuStyle
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Searchable combobox with a single-column dropdown list.
 */
@Composable
fun SearchCombobox(
    label: String? = null,
    value: String,
    items: List<SearchComboboxItem>,
    searchLabel: String? = null,
    onChange: (String) -> Unit,
) {
    // Window size and density are read here because the positioning callback below turns pixel
    // bounds into dp to size the menu.
    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current
    val menuStyle = LocalMenuStyle.current
    val i18n = LocalI18n.current
    // The filter text typed in the menu; closeDropdown resets it to empty once the menu has
    // finished closing.
    val filter = remember { mutableStateOf(TextFieldValue("")) }
    // Starts Closed; openDropdown moves it to Opened, and closeDropdown moves it through Closing
    // back to Closed.
    val dropdownOpenState = remember { mutableStateOf(OpenState.Closed) }
    val coroutineScope = rememberCoroutineScope()
    // Both sizes start at zero and are filled in by the first layout pass, so the menu takes the
    // input's width and is capped by the space below it.
    val dropdownMaxWidth = remember { mutableStateOf(0.unit) }
    val inputBottomToWindowBottomDpState = remember { mutableStateOf(0.dp) }
    // Recomputed on every recomposition as a case-insensitive substring match of the filter
    // against each label, so an empty filter lists every item; for example, the filter "EU" keeps
    // the label "Europe".
    val filteredItems = items.filter { it.label.contains(filter.value.text, ignoreCase = true) }

    // Falls back to the first item when no value matches; items must not be empty, because first()
    // throws NoSuchElementException on an empty list.
    val selected = items.firstOrNull { it.value == value } ?: items.first()

    // Created once per composition and handed to the filter field inside the menu.
    val searchTextInputFocusRequester = remember { FocusRequester() }
    VerticalZebra(
        spacing = 1.unit,
        // Track the space below the input and its width to size the dropdown
        modifier = Modifier.onGloballyPositioned { coordinates ->
            val inputFieldBoundsInWindow = coordinates.boundsInWindow()
            val inputFieldBottom = inputFieldBoundsInWindow.bottom
            val windowHeight = windowInfo.containerSize.height.toFloat()
            // For example, a window 800 px high with the input's bottom at 500 px and density 2
            // gives 150 dp below the input.
            inputBottomToWindowBottomDpState.value = with(density) { (windowHeight - inputFieldBottom).toDp() }
            // The label and the selected item share this width, so the menu ends up as wide as the
            // whole block.
            dropdownMaxWidth.value = with(density) { coordinates.size.width.toDp() }
        },
        content = {
            label?.let { Label(it, Modifier.padding(horizontal = 1.unit)) }
            ListItemRender(
                item = selected,
                modifier = Modifier.border(
                    1.dp,
                    CrystalPalette.General.separator.current,
                    shape = RoundedCornerShape(1.unit),
                ),
                onItemClick = { openDropdown(dropdownOpenState) },
                labelContent = { ToggleIcon(dropdownOpenState.value == OpenState.Opened) },
            )
        },
    )

    // The menu content takes the menu style's content colour and the dropdown elevation overlay.
    WithContentColor(menuStyle.contentColor, LocalElevationOverlay provides DropdownElevationOverlay) {
        val shape = RoundedCornerShape(menuStyle.cornerRadius)
        // The menu is expanded only in the Opened state, so setting Closing hides it at once even
        // though the state reaches Closed later.
        DropdownMenu(
            expanded = dropdownOpenState.value == OpenState.Opened,
            onDismissRequest = { closeDropdown(coroutineScope, dropdownOpenState, filter) },
            modifier = Modifier
                .width(dropdownMaxWidth.value)
                .background(menuStyle.backgroundColor.current, shape),
        ) {
            // This scope belongs to the menu content, so its coroutines are cancelled if that
            // content leaves composition.
            val scope = rememberCoroutineScope()
            // Remembered per scope, so the same lambda is passed on each recomposition. A click on
            // the filter field's wrapper while the menu is open clears the filter at once, so the
            // full list shows for 300 ms before the state goes straight to Closed without passing
            // through Closing.
            val onInputWrapperClick = remember(scope) {
                {
                    if (dropdownOpenState.value == OpenState.Opened) {
                        scope.launch {
                            filter.value = TextFieldValue("")
                            delay(300)
                            dropdownOpenState.value = OpenState.Closed
                        }
                    }
                }
            }
            // The cap is the space below the input minus 15 dp, so the list fits in the window
            // and shorter lists simply take their own height.
            val dynamicHeight = inputBottomToWindowBottomDpState.value - 15.dp
            // Keyed on the filter text, so every edit rebuilds this state as "text is empty";
            // focus events then overwrite it. While it is true, the field shows its placeholder.
            // Typing "a" sets it false, and deleting back to "" sets it true again even while the
            // field is focused.
            val isLabelShrinkState =
                remember(filter.value.text) { mutableStateOf(filter.value.text.isEmpty()) }
            Column(modifier = Modifier.heightIn(max = dynamicHeight)) {
                // The empty click handler with no indication takes clicks on this area without
                // showing a ripple.
                Box(
                    modifier = Modifier.fillMaxWidth().wrapContentHeight(Alignment.CenterVertically)
                        .clickable(interactionSource = remember { MutableInteractionSource() }, null) { },
                ) {
                    ComboboxTextInput(
                        filter, searchTextInputFocusRequester, searchLabel, i18n,
                        isLabelShrinkState, onInputWrapperClick, onFocusIn = { isLabelShrinkState.value = false },
                        onFocusOut = { isLabelShrinkState.value = filter.value.text.isEmpty() },
                    )
                }
                ScrollableColumn(contentPadding = PaddingValues(), scrollState = rememberScrollState()) {
                    SearchComboboxItems(filteredItems, i18n, onChange, coroutineScope, items, menuStyle, filter, dropdownOpenState, value)
                }
            }
        }
    }
}

/**
 * Draws one item: its label, with filter matches highlighted when a filter is given, a trailing
 * slot beside the label, and any extra rows of fields beneath. The whole block is one click target
 * that passes the item to onItemClick.
 */
@Composable
private fun ListItemRender(
    item: SearchComboboxItem,
    onItemClick: (SearchComboboxItem) -> Unit,
    filter: String? = null,
    modifier: Modifier = Modifier,
    labelContent: @Composable () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val indication = LocalIndication.current
    val onItemClickRemember = { onItemClick(item) }
    // The click area comes first, then the caller's modifier (a border or hover background), then
    // the padding. The border and background therefore enclose the padding, and a click anywhere
    // inside counts.
    VerticalZebra(
        spacing = 1.25.unit,
        modifier = Modifier
            .clickable(interactionSource, indication, onClick = onItemClickRemember)
            .then(modifier)
            .padding(1.5.unit)
            .cursor(PointerIcon.Hand),
        content = {
            val string = when {
                // A null, empty or whitespace-only filter shows the label without highlights.
                filter.isNullOrBlank() -> AnnotatedString(item.label.breakable())
                else -> buildAnnotatedString {
                    // Each part that equals the filter, ignoring case, gets the search highlight
                    // background; the other parts are appended plain.
                    val textWithoutSpaces = splitTextIncludingSubstrings(item.label, filter)
                    for ((index, s) in textWithoutSpaces.withIndex()) {
                        // soft hyphen between parts
                        if (index > 0) append('\u00ad')
                        if (s.equals(filter, ignoreCase = true)) {
                            pushStyle(
                                SpanStyle(background = CrystalPalette.General.searchTextSelection.current)
                            )
                            append(s.breakable())
                            pop()
                        } else {
                            append(s.breakable())
                        }
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // A weight of 1 gives the label all the width left after the spacer and the
                // trailing slot, so a long label wraps instead of pushing the icon out.
                Text(
                    text = string,
                    style = TextStyle(fontWeight = FontWeight.W700),
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(1.unit))
                labelContent()
            }

            if (item.content.isNotEmpty()) {
                VerticalZebra(1.25.unit) {
                    // Each content group becomes its own horizontal row of fields.
                    item.content.forEach { FieldRows(it.fields.toList()) }
                }
            }
        }
    )
}

/**
 * Lays out one row of fields side by side. A field is skipped while its visibility flow holds
 * false, and the row recomposes when that flow changes.
 */
@Composable
private fun FieldRows(rows: List<RowGroup.RowField>) {
    HorizontalZebra(spacing = 1.unit) {
        rows.forEach {
            val uiField = it.field
            val isVisibleState = uiField.visibility.collectAsState()
            if (isVisibleState.value) {
                val settings = it.settings
                val modifier = when {
                    // A weight of zero or less leaves the field at its natural width. A positive
                    // weight shares the remaining width with the other weighted fields, and
                    // settings.fill decides whether the field must fill its share.
                    settings.weight <= 0f -> Modifier
                    else -> Modifier.weight(settings.weight, settings.fill)
                }
                Row(
                    modifier = modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Keying on the field object keeps each field's collected state attached to
                    // that field when fields before it are hidden or reordered.
                    key(it.field) {
                        when (uiField) {
                            is LabelField -> {
                                val text by uiField.textState.collectAsState()
                                val style by uiField.labelStyleState.collectAsState()
                                val currentLocale = LocalI18n.current

                                // The text is localized with the current I18n and made breakable;
                                // the style only picks between primary and secondary text colour.
                                when (style) {
                                    LabelStyleType.Normal -> {
                                        Text(
                                            text = text.localize(currentLocale).breakable(),
                                            style = MaterialTheme.typography.body1
                                        )
                                    }

                                    LabelStyleType.Secondary -> {
                                        SecondaryText(
                                            text = text.localize(currentLocale).breakable(),
                                            style = MaterialTheme.typography.body1
                                        )
                                    }
                                }
                            }

                            is LinkField -> {
                                val text by uiField.textState.collectAsState()
                                val url by uiField.urlState.collectAsState()
                                val currentLocale = LocalI18n.current
                                // The link text is localized like a label, and the URL is opened
                                // as an external link.
                                Link(text.localize(currentLocale), url = url, external = true)
                            }

                            is IconField -> {
                                LabelIcon(uiField)
                            }

                            is RowGroup -> {
                                // A nested group recurses and lays out its own fields as a row
                                // inside this one.
                                FieldRows(uiField.fields.toList())
                            }

                            else -> GatewayUiFormField(uiField)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LabelIcon(field: IconField) {
    // Recomposes whenever the icon flow emits a new icon.
    val icon by field.iconState.collectAsState()
    val data = icon.toImageData()

    ImageFromData(
        imageData = data,
        modifier = Modifier.size(16.dp, 16.dp),
        colorFilter = if (icon.type == SvgIcon.IconType.Masked) {
            ColorFilter.tint(CrystalPalette.General.secondaryText.current)
        } else {
            null
        }
    )
}

@Composable
private fun ToggleIcon(expanded: Boolean) {
    // Animates between 0 and -180 degrees, so the chevron points up while the menu is open and
    // turns back as it closes.
    val iconRotateAngle by animateFloatAsState(
        targetValue = if (expanded) -180f else 0f,
        animationSpec = fastTween()
    )
    Icon(
        GatewayImageKeys.chevronDown,
        modifier = Modifier.rotate(iconRotateAngle)
    )
}


/**
 * Only Closed moves to Opened, so a click during the Closing delay, or while the menu is already
 * open, changes nothing.
 */
private fun openDropdown(dropdownOpenState: MutableState<OpenState>) {
    if (dropdownOpenState.value == OpenState.Closed) dropdownOpenState.value = OpenState.Opened
}

private fun closeDropdown(
    coroutineScope: CoroutineScope,
    openState: MutableState<OpenState>,
    filter: MutableState<TextFieldValue>
) {
    // Setting Closing hides the menu at once and stops openDropdown from reopening it. After 200
    // ms the state becomes Closed and only then is the filter cleared, so the list keeps its
    // filtered items until the delay ends.
    openState.value = OpenState.Closing
    coroutineScope.launch {
        delay(200)
        openState.value = OpenState.Closed
        filter.value = TextFieldValue("")
    }
}

/**
 * The filter field at the top of the open list. A click on it while the list is open starts
 * closing it; the label stands in for the text while it is empty and the field is not focused.
 */
@Composable
private fun ComboboxTextInput(
    filter: MutableState<TextFieldValue>,
    focusRequester: FocusRequester,
    searchLabel: String?,
    i18n: I18n,
    isLabelShrinkState: MutableState<Boolean>,
    onInputWrapperClick: () -> Unit,
    onFocusIn: () -> Unit,
    onFocusOut: () -> Unit,
) {
    // The padding sits inside the clickable, so a click on the padded area around the input also
    // runs onInputWrapperClick.
    Box(Modifier.fillMaxWidth().clickable(onClick = onInputWrapperClick).padding(horizontal = 1.5.unit, vertical = 1.unit)) {
        Input(
            value = filter.value,
            onValueChange = { filter.value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
                .onFocusChanged { if (it.isFocused) onFocusIn() else onFocusOut() },
            placeholder = if (isLabelShrinkState.value) searchLabel ?: i18n.tr("Type to filter") else null,
        )
    }
}

/**
 * [defaultBackground], or [hoverBackground] while the pointer is over the element.
 */
private fun Modifier.backgroundOnHover(hoverBackground: Color, defaultBackground: Color): Modifier = composed {
    // composed gives every element that uses this modifier its own interaction source, so each
    // list row tracks its own hover state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    hoverable(interactionSource).background(if (hovered) hoverBackground else defaultBackground)
}

/**
 * The mark of the chosen item.
 */
@Composable
private fun CheckMarkIcon(checkMarkColor: Color) = Icon(GatewayImageKeys.checkmark, tint = checkMarkColor)

/**
 * A line between two items of the list.
 */
@Composable
private fun Separator(color: Color) = Divider(color = color)

/**
 * The items of the open list, the chosen one with a check mark, with lines between them. A click
 * chooses an item and closes the list.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun SearchComboboxItems(
    filteredItems: List<SearchComboboxItem>,
    i18n: I18n,
    onChange: (String) -> Unit,
    coroutineScope: CoroutineScope,
    items: List<SearchComboboxItem>,
    menuStyle: MenuStyle,
    filter: MutableState<TextFieldValue>,
    dropdownOpenState: MutableState<OpenState>,
    value: String,
) {
    val components = filteredItems
    // An item whose value is null closes the list without calling onChange. The check mark appears
    // only on the item whose value equals the current value.
    components.fastForEachIndexed { index, item ->
        ListItemRender(
            item,
            onItemClick = {
                item.value?.let(onChange)
                closeDropdown(coroutineScope, dropdownOpenState, filter)
            },
            modifier = Modifier.backgroundOnHover(
                hoverBackground = menuStyle.indicationColor.current,
                defaultBackground = menuStyle.backgroundColor.current,
            ),
            filter = filter.value.text,
            labelContent = {
                if (item.value == value) CheckMarkIcon(checkMarkColor = CrystalPalette.Blues.primaryAccent.current)
            },
        )
        // Lines go only between items, never after the last one; a single item gets none.
        if (index != components.lastIndex) Separator(menuStyle.separatorColor.current)
    }
}

/**
 * Moves the focus to the filter field once the list is open.
 */
internal suspend fun focusWhenOpen(focusRequester: FocusRequester, openState: MutableState<OpenState>) {
    // Does nothing unless the state is already Opened at the moment of the call.
    if (openState.value == OpenState.Opened) {
        // The field is composed with the list; it takes focus once it is attached.
        delay(50)
        focusRequester.requestFocus()
    }
}
