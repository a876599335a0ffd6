/*
 * Compose scaffolding for screens: a header row with a read-only or editable title, a body column
 * and an optional footer that slides in from the bottom edge. View, GatewayView and IslandView
 * stack header, body and footer in a column, and the body's weight pins the footer to the bottom.
 * The Gateway and Island variants first run BackgroundColorsEffect, which writes the chosen colors
 * into the shared CrystalTheme.backgroundColors state and restores the earlier value when the
 * screen leaves composition. ViewHeader also reports the current title as a GatewayEvent. The
 * footers track their slide animation and report to the caller when it settles.
 */
package com.jetbrains.toolbox.ui.components.layout.other

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.ui.components.BackgroundColors as ComponentBackgroundColors
import com.jetbrains.toolbox.ui.window.CustomHeaderInfo
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Thin divider in the theme's separator color, used above footers. By default it has vertical
 * spacing only.
 */
@Composable
fun ViewSeparator(padding: PaddingValues = ViewSeparatorDefaultPadding) {
    Divider(
        modifier = Modifier.padding(padding),
        color = CrystalPalette.General.separator.current,
    )
}

/**
 * No horizontal inset, and 2.5 units of space above and below the line.
 */
val ViewSeparatorDefaultPadding = PaddingValues(
    horizontal = 0.unit,
    vertical = 2.5.unit,
)

/**
 * Screen laid out as an inset panel: header, then a body that holds both the content and the
 * animated footer. It sets its own background colors instead of taking them as a parameter.
 */
@Composable
fun IslandView(
    viewTitle: ViewTitle,
    backLink: @Composable () -> Unit = { },
    footerVisible: Boolean = false,
    footerContent: @Composable () -> Unit = { },
    onFooterAnimationEnd: ((Boolean) -> Unit)? = null,
    islandPaddings: PaddingValues = PaddingValues(0.unit, 3.unit),
    content: @Composable () -> Unit) {

    // The colors passed here are never null, so BackgroundColorsEffect always applies them and the
    // station-mode check never decides the result for this view.
    BackgroundColorsEffect(
        BackgroundColors(
            windowColor = Color.Transparent,
            titleBackground = LocalGatewayBackgroundColors.current.titleBackground,
            bodyBackground = CrystalTheme.styles.colors.background.secondary
        )
    )

    Box(Modifier.fillMaxSize().padding(islandPaddings)) {
        Column(Modifier.fillMaxSize()) {
            ViewHeader(viewTitle, backLink)
            // weight(1f) gives the body all the height left after the header, so the footer inside
            // it sits at the bottom of the panel.
            IslandViewBody(
                modifier = Modifier.weight(1f),
                content = content,
                footer = {
                    IslandViewFooter(
                        visible = footerVisible,
                        onAnimationEnd = onFooterAnimationEnd
                    ) {
                        footerContent()
                    }
                }
            )
        }
    }
}

/**
 * General screen layout. The header is shown only when there is a title or a back action, the body
 * fills the rest and the footer animates in and out below it.
 */
@Composable
fun View(
    viewTitle: ViewTitle,
    modifier: Modifier = Modifier.fillMaxSize(),
    footerModifier: Modifier = Modifier.fillMaxWidth(),
    allowNavigation: Boolean = true,
    footerVisible: Boolean = false,
    footerPaddings: PaddingValues = PaddingValues(0.dp),
    footerContent: @Composable () -> Unit = { },
    onFooterAnimationEnd: ((Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    // A back icon needs both permission and a handler from LocalBack. With allowNavigation false,
    // no back icon appears even when a handler exists.
    val needsBack = allowNavigation && LocalBack.currentOrNull != null
    Column(
        modifier = modifier.background(CrystalTheme.styles.colors.background.primary),
        verticalArrangement = if (needsBack || viewTitle.title.isNotEmpty()) Arrangement.Top else Arrangement.Center
    ) {
        if (needsBack || viewTitle.title.isNotEmpty()) {
            ViewHeader(viewTitle) {
                if (allowNavigation) {
                    LocalBack.currentOrNull?.let {
                        ActionIcon(
                            onClick = it,
                            img = CrystalTheme.icons.back,
                            text = LocalStrings.current.back
                        )
                    }
                }
            }
        }

        // Weighted children are measured after the unweighted header and footer, so the body takes
        // only the space between them.
        ViewBody(
            paddingValues = contentPaddings,
            modifier = Modifier.weight(1f),
            content = content
        )

        // footerPaddings is appended after footerModifier, so a caller's modifier keeps its own
        // padding and this one adds to it.
        ViewFooter(
            modifier = footerModifier.padding(footerPaddings),
            visible = footerVisible,
            onAnimationEnd = onFooterAnimationEnd,
            content = footerContent
        )
    }
}

/**
 * Picks the background colors for the current screen and publishes them to the shared theme state
 * for as long as this call stays in composition.
 */
@Composable
fun BackgroundColorsEffect(backgroundColors: BackgroundColors?) {
    var backgroundColorsState by CrystalTheme.backgroundColors
    val localGatewayBackgroundColors = LocalGatewayBackgroundColors.current
    // With no view-model provider or no app manager service, selfSettings is null and station mode
    // falls back to a constant false flow.
    val selfSettings = LocalViewModelProvider.currentOrNull?.getService<GatewayAppManager>()?.selfSettings
    // Keyed on selfSettings, so the mapped flow is built again only when that source changes. The
    // initial false means the first frame always treats station mode as off.
    val stationMode by remember(selfSettings) {
        selfSettings?.map { settings: SelfSettings -> settings.internal.isStationMode() } ?: flowOf(false)
    }.collectAsState(initial = false)
    // Priority order: explicit colors, then the gateway colors in station mode, else the current
    // state, which leaves the theme unchanged.
    val finalBackgroundColors: ComponentBackgroundColors = when {
        backgroundColors != null -> ComponentBackgroundColors(backgroundColors)
        stationMode -> ComponentBackgroundColors(localGatewayBackgroundColors)
        else -> backgroundColorsState
    }
    // When a key changes, the old onDispose runs first and restores its saved colors, and the new
    // run then saves that restored value. Nested screens therefore unwind in stack order.
    // finalBackgroundColors is not a key, so a change in backgroundColorsState alone does not
    // re-run this.
    DisposableEffect(localGatewayBackgroundColors, backgroundColors, stationMode) {
        val previousColors = backgroundColorsState
        backgroundColorsState = finalBackgroundColors
        onDispose {
            backgroundColorsState = previousColors
        }
    }
}

/**
 * View with back navigation turned off, plus the background color effect. A null backgroundColors
 * defers to station mode or the current theme colors.
 */
@Composable
fun GatewayView(
    viewTitle: ViewTitle,
    modifier: Modifier = Modifier.fillMaxSize(),
    backgroundColors: BackgroundColors?,
    footerModifier: Modifier = Modifier.fillMaxWidth(),
    footerVisible: Boolean = false,
    footerPaddings: PaddingValues = PaddingValues(0.dp),
    footerContent: @Composable () -> Unit = { },
    onFooterAnimationEnd: ((Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    BackgroundColorsEffect(backgroundColors)

    View(
        viewTitle = viewTitle,
        modifier = modifier,
        footerModifier = footerModifier,
        allowNavigation = false,
        footerVisible = footerVisible,
        footerPaddings = footerPaddings,
        footerContent = footerContent,
        onFooterAnimationEnd = onFooterAnimationEnd,
        contentPaddings = contentPaddings,
        content = content
    )
}

/**
 * Screen with the large main header centered at the top and no footer. The header's extra slot
 * holds a button that requests licensing info.
 */
@Composable
fun GatewayViewWithMainHeader(
    isWide: Boolean,
    viewTitle: ViewTitle,
    selfUpdates: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    backgroundColors: BackgroundColors,
    contentPaddings: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    BackgroundColorsEffect(backgroundColors)

    Column(Modifier.fillMaxSize()) {
        ViewTopSpacer()
        Box(modifier = Modifier.wrapContentWidth().align(Alignment.CenterHorizontally)) {
            MainHeader(isWide, viewTitle.title, viewTitle.subTitle, viewTitle.serviceIcon, backgroundColors = backgroundColors, viewModel = selfUpdates, providerSelectorViewModel = providerSelectorViewModel) {
                // The click only sends LicensingInfoRequested through the global DI; whatever
                // receives that event decides the response.
                Button(onClick = {
                    getKodeinGlobalDirectDI().send(
                        GatewayEvent.LicensingInfoRequested
                    )
                }) {
                    Text(text = LocalStrings.current.navActionLicensingInfo)
                }
            }
        }

        // No weight is given here, unlike in View, so the body takes its content's height.
        ViewBody(
            paddingValues = contentPaddings,
            content = content
        )
    }
}

/**
 * Same as GatewayViewWithMainHeader but with no header at all, only the top spacer and the body.
 */
@Composable
fun GatewayViewHeadless(
    backgroundColors: BackgroundColors?,
    contentPaddings: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    BackgroundColorsEffect(backgroundColors)

    Column(modifier = Modifier.fillMaxSize()) {
        ViewTopSpacer()

        ViewBody(
            paddingValues = contentPaddings,
            content = content
        )
    }
}

/**
 * Draws a strip in the tertiary background color at the top of the window, unless a custom header
 * is active.
 */
@Composable
fun ViewTopSpacer() {
    val customHeader = CrystalTheme.customHeader.value
    // A custom header draws its own top area, so in that case nothing is drawn here.
    if (customHeader != null) return

    Box(modifier = Modifier.fillMaxWidth().mainSpacing().background(CrystalTheme.styles.colors.background.tertiary))
}

// Hands the pointer events of this area to the native window, so it can be used to drag the window.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun NativeWindowDraggableArea(customHeader: CustomHeaderInfo, modifier: Modifier = Modifier) {
    // Only these five pointer event types are forwarded. Other types, such as scroll, stay within
    // Compose.
    Spacer(
        modifier = modifier
            .onPointerEvent(PointerEventType.Press) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Release) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Move) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Enter) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Exit) { customHeader.passEventToNative() }
    )
}

/**
 * Sends SubProductUpdate with the title on entry and again each time the title text changes. There
 * is nothing to undo, so onDispose is empty.
 */
@Composable
private fun ScreenTitleEffect(viewTitle: ViewTitle) {
    DisposableEffect(viewTitle.title) {
        viewTitle.title.let {
            getKodeinGlobalDirectDI().send(
                GatewayEvent.SubProductUpdate(
                    it
                )
            )
        }

        onDispose {}
    }
}

/**
 * Header row, centered across the full width. An optional back link comes first, then the title
 * and its actions.
 */
@Composable
fun ViewHeader(viewTitle: ViewTitle, backLink: (@Composable () -> Unit)? = null) {
    ScreenTitleEffect(viewTitle)
    Box(
        modifier = Modifier.fillMaxWidth().mainSpacing(),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            backLink?.invoke()
            val onTitleChange = viewTitle.onTitleChange
            // A title becomes editable only when the ViewTitle supplies a change callback.
            if (onTitleChange != null) {
                EditableViewHeaderContent(
                    text = viewTitle.title,
                    additionalActions = viewTitle.supportedActions,
                    onChange = onTitleChange
                )
            } else {
                ReadOnlyViewHeaderContent(
                    text = viewTitle.title,
                    additionalActions = viewTitle.supportedActions
                )
            }
        }
    }
}

/**
 * Switches between a hover-revealed rename icon and an inline text field. Enter commits the text,
 * and Escape cancels and restores it.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun EditableViewHeaderContent(
    text: String,
    breakable: Boolean = false,
    modifier: Modifier = Modifier,
    additionalActions: List<ActionModel> = emptyList(),
    onChange: (String) -> Unit,
) {
    var isEditMode by remember { mutableStateOf(false) }
    // Keyed on text, so a new title from outside replaces any draft that has not been committed.
    var editableValue by remember(text) { mutableStateOf(TextFieldValue(text)) }
    // The rename icon shows only while the pointer is over the row, driven by the Enter and Exit
    // events below.
    var isEditButtonVisible by remember { mutableStateOf(false) }

    if (isEditMode) {
        // Remembered only inside the edit branch, so a new requester is made each time edit mode
        // starts.
        val focusRequester = remember { FocusRequester() }

        BasicTextField(
            value = editableValue,
            onValueChange = { editableValue = it },
            textStyle = CrystalTheme.styles.typography.medium.medium,
            singleLine = !breakable,
            modifier = modifier
                .focusRequester(focusRequester)
                .onPreviewKeyEvent {
                    // Only key-down is handled, so a single press acts once. Returning false
                    // leaves other keys to the text field.
                    if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (it.key) {
                        Key.Escape -> {
                            // Escape throws away the draft without calling onChange.
                            editableValue = TextFieldValue(text)
                            isEditMode = false
                            true
                        }
                        Key.Enter -> {
                            // onChange is called even when the text is unchanged. Returning true
                            // consumes the Enter so the field never sees it.
                            onChange(editableValue.text)
                            isEditMode = false
                            true
                        }
                        else -> false
                    }
                }
        )
        // Runs once each time edit mode starts, because the branch leaves composition when editing
        // ends. It focuses the field and selects all the text; for example, "Main" gives
        // TextRange(0, 4).
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
            editableValue = editableValue.copy(
                selection = TextRange(0, editableValue.text.length)
            )
        }
    } else {
        Row(
            modifier = modifier
                .onPointerEvent(PointerEventType.Enter) {
                    isEditButtonVisible = true
                }
                .onPointerEvent(PointerEventType.Exit) {
                    isEditButtonVisible = false
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            ReadOnlyViewHeaderContent(
                text = text,
                breakable = breakable,
                additionalActions = additionalActions
            )
            // Clicking the icon switches to the edit branch on the next recomposition.
            if (isEditButtonVisible) {
                ActionIcon(
                    onClick = { isEditMode = true },
                    img = CrystalTheme.icons.edit,
                    text = LocalStrings.current.rename
                )
            }
        }
    }
}

/**
 * Title text followed by one icon for each supplied action.
 */
@Composable
private fun ReadOnlyViewHeaderContent(
    text: String,
    breakable: Boolean = false,
    modifier: Modifier = Modifier,
    additionalActions: List<ActionModel> = emptyList(),
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            // TODO Implement custom TextStyle and reduce boilerplate?
            style = CrystalTheme.styles.typography.medium.medium,
            maxLines = if (breakable) Int.MAX_VALUE else 1,
            overflow = TextOverflow.Ellipsis,
        )
        additionalActions.forEach { action ->
            ActionIcon(action)
        }
    }
}

/**
 * Footer used inside IslandView: a separator and content that slide vertically by their full
 * height.
 */
@Composable
fun IslandViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = false,
    delimeterPaddings: PaddingValues = PaddingValues(0.dp),
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = PaddingValues(0.dp),
    content: @Composable () -> Unit
) {
    // Remembered with the first value of visible, so a footer that is visible at start appears
    // without animating. targetState is then updated on every recomposition.
    val visibleState = remember { MutableTransitionState(visible) }
    visibleState.targetState = visible
    // Keyed on isIdle, so this fires when an animation settles and also once at first composition.
    // It reports true when the footer ended up shown and false when hidden.
    LaunchedEffect(visibleState.isIdle) {
        if (visibleState.isIdle) {
            onAnimationEnd?.invoke(visibleState.currentState)
        }
    }

    AnimatedVisibility(
        visibleState = visibleState,
        modifier = modifier,
        enter = slideInVertically(
            initialOffsetY = { it }
        ),
        exit = slideOutVertically(
            targetOffsetY = { it }
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // TODO: fix separator
            ViewSeparator(delimeterPaddings)
            Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(contentPaddings)) {
                content()
            }
        }
    }
}

/**
 * Footer used by View. It has the same animation and callback as IslandViewFooter, but the
 * modifier is applied to the inner column, not to AnimatedVisibility.
 */
@Composable
fun ViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = false,
    delimeterPaddings: PaddingValues = PaddingValues(0.dp),
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    val visibleState = remember { MutableTransitionState(visible) }
    visibleState.targetState = visible
    LaunchedEffect(visibleState.isIdle) {
        if (visibleState.isIdle) {
            onAnimationEnd?.invoke(visibleState.currentState)
        }
    }

    AnimatedVisibility(
        visibleState = visibleState,
        enter = slideIn(
            initialOffset = { IntOffset(0, it.height) }
        ),
        exit = slideOut(
            targetOffset = { IntOffset(0, it.height) }
        ),
    ) {
      Column(modifier) {
        ViewSeparator(delimeterPaddings)
        content()
      }
    }
}

/**
 * Gives the content the weighted space and puts the footer after it, so the footer stays at the
 * bottom of the area.
 */
@Composable
fun IslandViewBodyLayout(
    content: @Composable () -> Unit,
    footer: @Composable () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) lets the footer be measured first, so content never pushes the footer out of
        // view.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
        footer()
    }
}

/**
 * Applies the caller's modifier, such as IslandView's weight, to a full-width box around the
 * content-and-footer layout.
 */
@Composable
fun IslandViewBody(
    modifier: Modifier,
    content: @Composable () -> Unit,
    footer: @Composable () -> Unit
) {
    Box(modifier = modifier.fillMaxWidth()) {
        IslandViewBodyLayout(
            content = content,
            footer = footer
        )
    }
}

/**
 * Full-width column with content aligned to the top start. The caller's padding is applied inside
 * the caller's modifier.
 */
@Composable
fun ViewBody(
    paddingValues: PaddingValues = PaddingValues(0.dp),
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = modifier.fillMaxWidth().padding(paddingValues),
        content = content
    )
}
