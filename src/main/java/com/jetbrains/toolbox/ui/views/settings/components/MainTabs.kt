/*
 * Builds the main tab strip with its tab body, and the collapsible search field that sits in the
 * strip. MainTabs puts the tab bar in an island above the selected tab's content, and the content
 * is clipped to the island shape. SearchInput does not own the text: each edit goes out through
 * onFilterChanged, and the field only changes once the caller passes the new filter back in.
 * Remembered focus and skip flags decide when the field expands and which edits are ignored. A
 * hotkey, a click, window activation, or a letter or digit typed anywhere while the field is
 * unfocused can open it, and each of these logs a usage event for the current tab.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalFocusManager

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.search

import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Tooltip
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.LocalKeyEventHandler
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.defaultTabHeight
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Composes the main tabs with their corresponding tab content.
 * @param items The list of tabs to display.
 * @param selectedTab The currently selected tab.
 * @param selectedTabIndex The index of the currently selected tab.
 * @param filter The current content of the filter.
 * @param onTabChange A listener to the selected tab change event.
 * @param onFilterChange A listener to the filter change event.
 */
@Composable
fun MainTabs(
    items: List<TabSwitchItem>,
    selectedTab: Tab,
    selectedTabIndex: Int,
    filter: TextFieldValue,
    onTabChange: (Int, UIGenerator) -> Unit,
    onFilterChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier
) {
    // The tab bar and the body both take items and selectedTabIndex, so they follow the same
    // selection; a 1 unit spacer separates the island from the clipped content.
    TabSwitchLayout(
        modifier = modifier,
        tabBar = {
            Island(paddingValues = PaddingValues(start = 2.5.unit, top = 0.25.unit, end = 1.5.unit, bottom = 0.75.unit)) {
                // MainTabsContent returns a composable lambda, which is invoked right away inside
                // the island; selectedTab and filter go only here, since the body needs just the
                // index.
                MainTabsContent(
                    items = items,
                    selectedTabIndex = selectedTabIndex,
                    onTabChange = onTabChange,
                    selectedTab = selectedTab,
                    filter = filter,
                    onFilterChange = onFilterChange,
                )()
            }
        },
        body = {
            Spacer(modifier = Modifier.height(1.unit))
            TabSwitchTabContent(
                items = items,
                selectedTabIndex = selectedTabIndex,
                modifier = Modifier.clip(islandShape)
            )
        }
    )
}

/**
 * Search field that expands while focused or non-empty and starts a search when the user types.
 */
@Composable
internal fun SearchInput(
    tab: Tab,
    filter: TextFieldValue,
    onFilterChanged: (TextFieldValue) -> Unit,
) {
    // Read through a State so the lambdas below, some of them registered only once, see the latest
    // filter rather than the one from the composition that created them.
    val localFilter by rememberUpdatedState(filter)
    val focusRequester = remember {
        FocusRequester()
    }

    // Remembered flag that lets onSearchLog send its SEARCH event only once; nothing here resets
    // it while this composable stays in composition.
    var searchInitiated by remember { mutableStateOf(false) }
    val keyEventHandler = LocalKeyEventHandler.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // Mirrors the text field's focus, set from onFocusChanged; it drives expansion and blocks
    // type-to-search and the focus request while the field already has focus.
    var focused by remember {
        mutableStateOf(false)
    }
    // Set when a digit key is pressed with Ctrl held, so the value change that follows is ignored
    // by onValueChange; any other known key clears it.
    var skipOnFilterChanged by remember {
        mutableStateOf(false)
    }

    // The field stays open while focused or while it holds text, so a filter left in place keeps
    // it visible after focus moves away.
    val isExpanded = focused || localFilter.text.isNotEmpty()
    // Width animates between 0 and 144 dp; at 0 the row has no width and only the search button
    // shows.
    val width by animateIntAsState(if (isExpanded) 144 else 0, animationSpec = fastTween())
    // Both alphas fade to 0 when collapsed, so the hint, icon tint and underline vanish together
    // with the width.
    val placeholderAlpha by animateFloatAsState(if (isExpanded) CrystalPalette.General.tertiaryText.current.alpha else 0f, animationSpec = fastTween())
    val inputAlpha by animateFloatAsState(if (isExpanded) CrystalPalette.General.border.current.alpha else 0f, animationSpec = fastTween())
    val focusManager = LocalFocusManager.current
    val blur = {
        focusManager.clearFocus()
    }
    // force opens the field even when the filter is empty; without it, only an existing filter
    // leads to a focus request.
    val startSearch = { force: Boolean, generator: UIGenerator ->
        if (localFilter.text.isNotEmpty() && localFilter.selection.length != localFilter.text.length) {
            // Selects the whole filter so typing replaces it; for "abc" with the caret at 3 the
            // selection becomes 0 to 3. This runs even when the field is already focused.
            onFilterChanged(localFilter.copy(selection = TextRange(0, localFilter.text.length)))
        }

        if (!focused && (localFilter.text.isNotEmpty() || force)) {
            // The usage counter is picked by tab; the when covers Tools, Projects and Services.
            val event = when (tab) {
                Tab.Tools ->
                    Fus.Counters.UI.tools

                Tab.Projects ->
                    Fus.Counters.UI.projects

                Tab.Services ->
                    Fus.Counters.UI.services
            }
            statisticsManager.logger.logVararg(event) {
                action = UIAction.SEARCH_ACTIVATION
                this.generator = generator
            }
            // Gaining focus sets focused through onFocusChanged, which expands the field.
            focusRequester.requestFocus()
        }
    }

    val windowDescriptor = LocalWindowDescriptor.current
    val isWindowFocused = windowDescriptor.isFocused
    val isWindowVisible = windowDescriptor.isVisible



    // Records the first search in this field's lifetime, always attributed to the keyboard.
    val onSearchLog = {
        if (!searchInitiated) {
            val event = when (tab) {
                Tab.Tools ->
                    Fus.Counters.UI.tools

                Tab.Projects ->
                    Fus.Counters.UI.projects

                Tab.Services ->
                    Fus.Counters.UI.services
            }
            statisticsManager.logger.logVararg(event) {
                action = UIAction.SEARCH
                generator = UIGenerator.KEYBOARD
            }

            searchInitiated = true
        }
    }

    // Subscribes the search hotkey once; force is true so the hotkey opens even an empty field.
    DisposableShortcutSubscription(Unit) {
        addShortcut(search) {
            startSearch(true, UIGenerator.HOTKEY)
        }
    }

    // Reruns whenever window visibility or focus changes; once the window is visible and focused,
    // an existing filter is refocused, while an empty one stays closed because force is false.
    LaunchedEffect(isWindowVisible, isWindowFocused) {
        if (windowDescriptor.isVisible && windowDescriptor.isFocused) {
            startSearch(false, UIGenerator.WINDOW_ACTIVATION)
        }
    }

    // Typing a letter or digit anywhere in the window starts a search with that character
    val onUnhandledEvent: (KeyEvent) -> Boolean = { event ->
        val evt = event.awtEventOrNull
        if (evt == null) {
            // Events without an AWT source are left for other handlers.
            false
        } else {
            // Only Meta and Control count as modifiers here, so a Shift or Alt combination that
            // yields a letter or digit can still start a search.
            val hasModifiers = evt.isMetaDown || evt.isControlDown

            if (!focused && !hasModifiers && evt.keyChar.isLetterOrDigit()) {
                // Order matters: startSearch still sees the field unfocused and requests focus,
                // then the filter is replaced by the typed character with the caret after it, e.g.
                // pressing k gives text "k" with selection 1.
                onSearchLog()
                startSearch(true, UIGenerator.USER_INPUT)
                onFilterChanged(TextFieldValue(evt.keyChar.toString(), selection = TextRange(1)))
                // Returning true marks the key as handled.
                true
            } else {
                false
            }
        }
    }

    // Registered once and removed when this composable leaves composition; the same lambda
    // instance is passed to both calls so the removal matches.
    DisposableEffect(Unit) {
        keyEventHandler.addUnhandledEventsProcessor(onUnhandledEvent)

        onDispose {
            keyEventHandler.removeUnhandledEventsProcessor(onUnhandledEvent)
        }
    }

    val color = CrystalPalette.General.primaryText.current
    val hintColor = CrystalPalette.General.tertiaryText.current.copy(alpha = placeholderAlpha)
    val borderColor = CrystalPalette.General.border.current.copy(alpha = inputAlpha)
    val textStyle = MaterialTheme.typography.body1
    // The translated string serves as tooltip, both content descriptions and placeholder.
    val i18nSearch = i18n.tr("Search")
    Box(
        modifier = Modifier.height(defaultTabHeight),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The button and the field row overlap, both aligned to the box's end; the button fades
        // out as the field expands.
        FastFadeInOut(visible = !isExpanded) {
            TooltipArea(
                tooltip = {
                    HotkeyTooltip(i18nSearch, search)
                }
            ) {
                // The collapsed field is a search button that opens and focuses it.
                IconButton(
                    key = GatewayImageKeys.search,
                    size = 2.unit,
                    contentDescription = i18nSearch,
                    onClick = { startSearch(true, UIGenerator.MOUSE) }
                )
            }
        }

        Row(
            modifier = Modifier
                .width(width.dp)
                .height(defaultTabHeight)
                // Bottom indicator line
                .drawBehind {
                    // Underline drawn 5 pixels above the row's bottom edge, 1 dp thick, using the
                    // animated border alpha.
                    drawLine(
                        color = borderColor,
                        start = Offset(0f, size.height - 5),
                        end = Offset(size.width, size.height - 5),
                        strokeWidth = 1.dp.toPx()
                    )
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(
                modifier = Modifier
                    .width(0.25.unit)
            )
            Icon(
                key = GatewayImageKeys.search,
                contentDescription = i18nSearch,
                size = 2.unit,
                tint = hintColor
            )
            Spacer(
                modifier = Modifier
                    .width(0.5.unit)
            )
            // Takes the width left over after the icon, spacers and clear button.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                BasicTextField(
                    value = filter,
                    onValueChange = { newValue: TextFieldValue ->
                        if (!skipOnFilterChanged) {
                            // Logs only on the change from empty to non-empty text; later edits
                            // don't log again.
                            if (filter.text.isEmpty() && newValue.text.isNotEmpty()) {
                                onSearchLog()
                            }

                            // Forwards only real changes; the field keeps showing filter until the
                            // caller passes the new value back.
                            if (filter != newValue) {
                                onFilterChanged(newValue)
                            }
                        }
                    },
                    modifier = Modifier
                        .pointerHoverIcon(PointerIcon.Text)
                        .onFocusChanged { focused = it.isFocused }
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onPreviewKeyEvent {
                            // Only KeyDown is inspected; other event types pass through unhandled.
                            if (it.type == KeyEventType.KeyDown) {
                                val key = it.key.nativeKeyCode
                                when {
                                    // Escape drops focus, clears the skip flag and empties the
                                    // filter, then consumes the key so the field never sees it.
                                    key == Key.Escape.nativeKeyCode -> {
                                        blur()
                                        skipOnFilterChanged = false
                                        onFilterChanged(TextFieldValue(""))
                                        true
                                    }

                                    // For digits the flag follows Ctrl: Ctrl+5 sets it so the
                                    // resulting value change is ignored, a plain 5 clears it; the
                                    // key is not consumed either way.
                                    key in Key.Zero.nativeKeyCode..Key.Nine.nativeKeyCode -> {
                                        skipOnFilterChanged = it.isCtrlPressed
                                        false
                                    }

                                    key == Key.Unknown.nativeKeyCode -> {
                                        // NOOP, do not reset skipping
                                        false
                                    }

                                    else -> {
                                        // Every other known key clears the flag, so a skip lasts
                                        // only until the next ordinary key.
                                        skipOnFilterChanged = false
                                        false
                                    }
                                }
                            } else {
                                false
                            }
                        },
                    textStyle = textStyle.copy(color = color),
                    singleLine = true,
                    cursorBrush = SolidColor(color),
                    decorationBox = { innerTextField ->
                        if (filter.text.isEmpty()) {
                            // Placeholder shown only for empty text; its colour carries the
                            // animated alpha, so it is invisible while collapsed.
                            Text(
                                text = i18nSearch,
                                color = hintColor,
                                softWrap = false,
                                style = textStyle
                            )
                        }

                        innerTextField()
                    }
                )
            }
            Spacer(
                modifier = Modifier
                    .width(0.5.unit)
            )
            Box(
                modifier = Modifier.size(2.unit),
                contentAlignment = Alignment.Center
            ) {
                // The clear button shows only while there is text; the fixed 2 unit box keeps the
                // row's layout steady as it fades.
                FastFadeInOut(visible = filter.text.isNotEmpty()) {
                    TooltipArea(
                        tooltip = {
                            Tooltip(i18n.tr("Clear"))
                        }
                    ) {
                        // ClearSearchIcon returns a composable lambda that is invoked right away,
                        // with the hint colour and onFilterChanged passed in.
                        ClearSearchIcon(hintColor, onFilterChanged)()
                    }
                }
            }
        }
    }
}
