/*
 * Compose building blocks that give each screen a header, a body and an animated footer. There are
 * two screen shapes. View stacks the header, a weighted ViewBody and an optional ViewFooter in one
 * column. IslandView places the body and its footer together inside an Island under the header.
 * ViewHeader draws ViewTopSpacer, an optional back-link row and the title, and it reports the
 * title to the navigator through ScreenTitleEffect. EditableViewHeaderContent keeps its own edit
 * state and passes a new label to onChange only when the label is non-empty and differs from the
 * given text. BackgroundColorsEffect writes the resolved colors into the shared state supplied by
 * LocalBackgroundColors.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Divider
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.unknownBackgroundColors
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.LocalCustomHeaderInfo
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalUseBackgroundEffects
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.fromPluginColors
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.asMenuItem
import com.jetbrains.toolbox.ui.window.CustomHeaderInfo
import com.jetbrains.toolbox.viewmodel.ActionModel
import kotlinx.coroutines.delay
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.fastEnterTransition
import org.jetbrains.crystal.animations.fastExitTransition
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.focusClearer
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Padding on start, end and bottom only; the top stays at zero, so the body starts directly under
 * the header.
 */
val DefaultViewContentPaddings: PaddingValues = PaddingValues(start = 1.unit, end = 1.unit, bottom = 1.unit)
/**
 * Default footer padding for View, built from the app-wide horizontal and vertical padding
 * constants.
 */
val DefaultViewFooterPaddings: PaddingValues = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = APP_VERTICAL_PADDING)
private val GatewayViewFooterPaddings = PaddingValues(horizontal = 1.unit, vertical = 1.unit)
/**
 * No horizontal inset, and 2.5 units of space above and below the separator.
 */
private val ViewSeparatorDefaultPadding = PaddingValues(horizontal = 0.unit, vertical = 2.5.unit)

// Lays out a header, a body filling the remaining height and an optional footer.
@Composable
fun IslandView(
    viewTitle: ViewTitle,
    backLink: @Composable () -> Unit = { NavigateBackLink() },
    footerVisible: Boolean = true,
    footerContent: @Composable (() -> Unit)? = null,
    onFooterAnimationEnd: ((Boolean) -> Unit)? = null,
    islandPaddings: PaddingValues = DefaultViewContentPaddings,
    content: @Composable () -> Unit,
) {
    Column(Modifier.focusClearer()) {
        ViewHeader(viewTitle, backLink)
        // The weight makes the island take all height left under the header. The footer is passed
        // into the body, so it is drawn inside the island below the content. IslandViewFooter is
        // always passed, even when footerContent is null, because it hides itself in that case.
        IslandViewBody(
            Modifier.padding(islandPaddings).weight(1f),
            content = content,
            footer = {
                IslandViewFooter(
                    visible = footerVisible,
                    onAnimationEnd = onFooterAnimationEnd,
                    content = footerContent
                )
            }
        )
    }
}

/**
 * A horizontal line between the parts of a view.
 */
@Composable
fun ViewSeparator(padding: PaddingValues = ViewSeparatorDefaultPadding) {
    Divider(modifier = Modifier.padding(padding), color = CrystalPalette.General.separator.current)
}

/**
 * Column screen: a header, then a body weighted to fill the remaining height, then a footer. With
 * allowNavigation false the header gets a null back link and draws no back-link row.
 */
@Composable
fun View(
  viewTitle: ViewTitle,
  modifier: Modifier = Modifier,
  footerModifier: Modifier = Modifier,
  allowNavigation: Boolean = true,
  footerVisible: Boolean = true,
  footerPaddings: PaddingValues = DefaultViewFooterPaddings,
  footerContent: (@Composable () -> Unit)? = null,
  onFooterAnimationEnd: ((Boolean) -> Unit)? = null,
  contentPaddings: PaddingValues = DefaultViewContentPaddings,
  content: @Composable ColumnScope.() -> Unit,
) {
  Column(
    modifier = modifier.focusClearer(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // NavigateBackLinkContent is one top-level lambda, so the same instance is passed on every
    // recomposition.
    ViewHeader(
      viewTitle = viewTitle,
      backLink = if (allowNavigation) NavigateBackLinkContent else null
    )
    // The weight takes all leftover height, which pushes the footer to the bottom of the column.
    ViewBody(
      paddingValues = contentPaddings,
      modifier = Modifier.weight(1f),
      content = content
    )
    // footerVisible animates an existing footer in and out, while a null footerContent leaves the
    // footer out of composition entirely, with no animation.
    if (footerContent != null) {
      ViewFooter(
        modifier = footerModifier.padding(footerPaddings),
        visible = footerVisible,
        onAnimationEnd = onFooterAnimationEnd,
        content = footerContent
      )
    }
  }
}

/**
 * Integrates valid [BackgroundColors] into [LocalBackgroundColors].
 * If no viable [BackgroundColors] are provided or if background effects are not set, it will reapply the default.
 * Has no effect if [LocalUseBackgroundEffects] is false
 */
@Composable
fun BackgroundColorsEffect(backgroundColors: BackgroundColors) {
  // The flag is read first; when it is false the function returns before touching any state, so
  // the shared colors keep whatever value they already hold.
  val backgroundColorsSurfaceEnabled = LocalUseBackgroundEffects.current
  if (!backgroundColorsSurfaceEnabled) return

  // The local supplies a mutable state delegated with by, so assigning this variable writes to the
  // state read by everything using LocalBackgroundColors.
  var backgroundColorsState by LocalBackgroundColors.current
  val settings = LocalSettingsManager.current.settings
  // The mapping lambda is remembered so mapState gets the same function on each recomposition.
  // Collecting it as Compose state means a change to station mode in the settings recomposes this
  // function and re-keys the effect below.
  val stationMode by settings
    .mapState(remember { { it: SelfSettings -> it.internal.isStationMode() } })
    .collectAsState()

  // The unknownBackgroundColors sentinel selects a built-in set: newDefaults in station mode and
  // oldDefaults otherwise. Any other value is converted with fromPluginColors.
  val finalBackgroundColors =
    if (backgroundColors == unknownBackgroundColors) {
      if (stationMode)
        com.jetbrains.toolbox.ui.components.BackgroundColors.newDefaults
      else com.jetbrains.toolbox.ui.components.BackgroundColors.oldDefaults
    }
    else backgroundColors.fromPluginColors()
  // Keyed on backgroundColors and station mode, so the colors are rewritten whenever either
  // changes. Leaving composition keeps the last
  // value.
  DisposableEffect(backgroundColors, stationMode) {
    backgroundColorsState = finalBackgroundColors
    onDispose { }
  }
}

private val NavigateBackLinkContent: @Composable () -> Unit = { NavigateBackLink() }

// Top spacer: uses the custom header height when a custom header is present,
// and makes that area a native window draggable area.
@Composable
fun ViewTopSpacer(
) {
    val customHeaderInfo = LocalCustomHeaderInfo.current

    // The height comes from the custom header when one exists, for example 40 becomes 40.dp.
    // Without a custom header it falls back to APP_VERTICAL_PADDING.
    val topPadding = customHeaderInfo?.height?.dp ?: APP_VERTICAL_PADDING

    val modifier = Modifier
        .background(Color.Transparent)
        .height(topPadding)
        .fillMaxWidth()

    // With a custom header the strip becomes a draggable area that forwards pointer events.
    // Without one it is a plain Spacer of the same size.
    customHeaderInfo?.let {
        NativeWindowDraggableArea(
            customHeader = it,
            modifier = modifier
        )
    } ?: Spacer(modifier)
}

// Hands the pointer events of this empty area to the native title bar, so that the window can be
// dragged by it.
@Composable
fun NativeWindowDraggableArea(
    customHeader: CustomHeaderInfo,
    modifier: Modifier = Modifier,
) {
    // The Spacer draws nothing. Press, Release, Move, Enter and Exit are each forwarded to the
    // native header as they arrive.
    Spacer(
        modifier
            .onPointerEvent(PointerEventType.Press) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Release) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Move) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Enter) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Exit) { customHeader.passEventToNative() }
    )
}

// Reports the view's navigation title to the navigator whenever the title changes.
@Composable
internal fun ScreenTitleEffect(viewTitle: ViewTitle) {
    // The navigator is read here, outside the effect, because a CompositionLocal can only be read
    // during composition.
    val navigator = LocalNavigator.current
    // Runs on first composition and again whenever a non-equal title is passed. A key change
    // cancels the previous run.
    LaunchedEffect(viewTitle) {
        navigator.currentScreenTitle = viewTitle.navigationTitle
    }
}

/**
 * Header column: the top spacer, then the back-link row when backLink is non-null, then the title
 * content. By default the back link is NavigateBackLink.
 */
@Composable
fun ViewHeader(viewTitle: ViewTitle, backLink: (@Composable () -> Unit)? = {
    NavigateBackLink()
}) {
    val i18n = LocalI18n.current
    // Every screen that uses this header therefore reports its navigation title.
    ScreenTitleEffect(viewTitle)

    val gateway = LocalGatewayIntegration.current
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ViewTopSpacer()
        VerticalZebra(1.unit, Modifier.background(Color.Transparent)) {
            backLink?.let {
                Row(
                    modifier = Modifier.padding(horizontal = 2.unit),
                    Arrangement.Start,
                    Alignment.Top
                ) {
                    backLink()
                }
            }
            // h2 is provided as the default text style, so title text inside HeaderZebraContent
            // uses it unless it sets its own style.
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h2) {
                HeaderZebraContent(viewTitle, i18n, gateway)
            }
        }
    }
}

/**
 * Inline-editable title. isEditMode switches the field between display and editing, and
 * editModeText holds the working text. editModeText is remembered without a key, so a later change
 * to text does not replace it; text is used only as the value to revert to and compare against.
 */
@Composable
internal fun EditableViewHeaderContent(
    text: String,
    breakable: Boolean,
    modifier: Modifier = Modifier,
    additionalActions: List<ActionModel> = emptyList(),
    onChange: (String) -> Unit
) {
    val editTextFocusRequester = remember { FocusRequester() }
    var isEditMode by remember { mutableStateOf(false) }
    val editModeText = remember { mutableStateOf(TextFieldValue(text)) }
    // Display value used outside edit mode. When breakable is set, the breakable form is
    // recomputed only when the edited text changes; otherwise the working value is shown as is.
    val readOnlyValue = if (breakable) {
        remember(editModeText.value.text) { TextFieldValue(text = editModeText.value.text.breakable()) }
    } else {
        editModeText.value
    }
    // Hovering over the box sets this flag, which shows the Set label link below.
    var isEditButtonVisible by remember { mutableStateOf(false) }
    val contextMenuExpanded = remember { mutableStateOf(false) }
    val textColor = LocalContentColor.current.copy(LocalContentAlpha.current)
    val i18n = LocalI18n.current

    Box(
        modifier = Modifier.fillMaxWidth().hoverable(onEnter = { isEditButtonVisible = true }, onExit = { isEditButtonVisible = false }),
        contentAlignment = Alignment.TopStart
    ) {
        HorizontalZebra(1.unit, modifier) {
            // The field shows readOnlyValue outside edit mode and the working text while editing.
            // It is enabled only while editing, so it cannot be typed into otherwise.
            BasicTextField(
                readOnlyValue.takeIf { !isEditMode } ?: editModeText.value,
                onValueChange = { editModeText.value = it },
                modifier = Modifier
                    .let { if (editModeText.value.text.isEmpty()) it.width(1.dp) else it.width(IntrinsicSize.Min) }
                    .weight(1f)
                    .focusRequester(editTextFocusRequester)
                    .onFocusChanged(remember(text, onChange) {
                        {
                            if (isEditMode && !it.isFocused) {
                                isEditMode = false
                                if (editModeText.value.text.isEmpty()) {
                                    editModeText.value = TextFieldValue(text)
                                } else if (editModeText.value.text != text) {
                                    onChange(editModeText.value.text)
                                }
                            }
                        }
                    })
                    .onPreviewKeyEvent(remember(text, onChange) {
                        {
                            // Escape while editing reverts the text and returns true, which
                            // consumes the key. Example: with text "Dev" and "Prod" typed, Escape
                            // restores "Dev".
                            if (isEditMode && it.key == Key.Escape) {
                                isEditMode = false
                                editModeText.value = TextFieldValue(text)
                                true
                            } else if (editModeText.value.text != text) {
                                // Enter is handled only when the working text differs from text.
                                // With unchanged text the handler returns false and the key
                                // reaches the field. Example: with text "Dev", typing "Prod" and
                                // pressing Enter calls onChange("Prod").
                                if (it.key == Key.Enter) {
                                    val newText = editModeText.value.text
                                    // An empty Enter leaves edit mode and reverts, and a non-empty
                                    // one leaves edit mode and calls onChange.
                                    if (newText.isEmpty()) {
                                        isEditMode = false
                                        editModeText.value = TextFieldValue(text)
                                    } else {
                                        isEditMode = false
                                        onChange(newText)
                                    }
                                    true
                                } else false
                            } else false
                        }
                    }).testTag("EditableViewTitle"),
                enabled = isEditMode,
                textStyle = LocalTextStyle.current.copy(color = textColor),
                cursorBrush = SolidColor(textColor)
            )

            alignedByBaseline {
                // The link shows while the box is hovered, while editing, or while the working
                // text is empty, so an empty title always offers the link.
                FadeInOut(isEditButtonVisible || isEditMode || editModeText.value.text.isEmpty()) {
                    // The same link enters edit mode and, as Save, leaves it.
                    Link(if (isEditMode) i18n.tr("Save") else i18n.tr("Set label"), style = LocalTextStyle.current.copy(color = textColor)) {
                        // Toggles edit mode. Switching it on starts the focus effect at the end of
                        // this function.
                        isEditMode = !isEditMode
                    }
                }
            }

            // The menu appears only when actions exist. Its open state lives in
            // contextMenuExpanded, which is remembered so the state survives recomposition.
            if (additionalActions.isNotEmpty()) {
                alignedByBaseline {
                    ItemMenu(
                        i18n.tr("More actions"),
                        additionalActions.map { action -> action.asMenuItem(i18n) },
                        expandedState = contextMenuExpanded
                    )
                }
            }
        }
    }

    // Keyed on isEditMode. When edit mode turns on, it waits 150 ms and then requests focus on the
    // field, which the same change enabled. If edit mode turns off during the wait, the key change
    // cancels the request.
    LaunchedEffect(isEditMode) {
        if (isEditMode) {
            delay(150)
            editTextFocusRequester.requestFocus()
        }
    }
}

/**
 * Footer for IslandView. It is visible only when visible is true and content is present. Entering
 * slides up by the footer's full height, because the initial offset equals the height, while
 * expanding and fading in. Exiting reverses this. All parts use fastTween with
 * FastOutLinearInEasing.
 */
@Composable
fun IslandViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    delimeterPaddings: PaddingValues = PaddingValues(horizontal = getUnit(2.5)),
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = PaddingValues(getUnit(2.5)),
    content: @Composable (() -> Unit)?
) {
    // The footer stays hidden while there is no content to show.
    val visibleState = visible && content != null
    val enterTransition = slideInVertically(
        animationSpec = fastTween(easing = FastOutLinearInEasing),
        initialOffsetY = { it }
    ) + expandVertically(fastTween(easing = FastOutLinearInEasing)) + fadeIn(fastTween(easing = FastOutLinearInEasing))

    val exitTransition =
        slideOutVertically(
            animationSpec = fastTween(easing = FastOutLinearInEasing),
            targetOffsetY = { it }
        ) + shrinkVertically(fastTween(easing = FastOutLinearInEasing)) + fadeOut(fastTween(easing = FastOutLinearInEasing))

    FastFadeInOut(
        visible = visibleState,
        enter = enterTransition,
        exit = exitTransition,
        onAnimationEnd = onAnimationEnd
    ) {
        // content is nullable, so it is checked before being invoked; a null content draws
        // nothing.
        if (content != null) {
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                // contentPaddings are added after the caller's modifier. The delimiter paddings go
                // to FooterColumnContent separately.
                FooterColumnContent(delimeterPaddings, modifier.padding(contentPaddings), content)
            }
        }
    }
}

/**
 * Footer for View. The fast enter and exit transitions are combined with a vertical slide by the
 * footer's full height using defaultTween; a footer 48 px tall, for example, starts 48 px below
 * its place.
 */
@Composable
fun ViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    delimeterPaddings: PaddingValues = PaddingValues(),
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    FastFadeInOut(
        visible = visible,
        enter = fastEnterTransition + slideIn(initialOffset = { IntOffset(0, it.height) }, animationSpec = defaultTween()),
        exit = fastExitTransition + slideOut(targetOffset = { IntOffset(0, it.height) }, animationSpec = defaultTween()),
        onAnimationEnd = onAnimationEnd
    ) {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
            // The content wraps its own height and is aligned to the top of the space it gets,
            // with body2 as the default text style.
            FooterColumnContent(delimeterPaddings, modifier.wrapContentHeight(align = Alignment.Top), content)
        }
    }
}

/**
 * The content box takes the weight, so it gets all the height left after the footer.
 * animateContentSize animates that box's size when it changes, such as when the footer appears or
 * disappears.
 */
@Composable
fun IslandViewBodyLayout(content: @Composable () -> Unit, footer: @Composable () -> Unit) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.animateContentSize()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) { content() }
        footer()
    }
}

@Composable
fun IslandViewBody(modifier: Modifier, content: @Composable () -> Unit, footer: @Composable () -> Unit) {
    // The island itself adds no padding. Outer spacing comes from the modifier that IslandView
    // passes in, and inner spacing comes from the footer's own paddings.
    Island(
        modifier = modifier,
        paddingValues = PaddingValues(),
        content = { IslandViewBodyLayout(content, footer) }
    )
}

/**
 * The content runs in ColumnScope, so callers can use weight and other column modifiers on their
 * children.
 */
@Composable
fun ViewBody(paddingValues: PaddingValues, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = modifier
        .padding(paddingValues),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start, content = content)
}

// Read-only view header: a title text that can optionally break across lines,
// followed by an optional actions menu aligned to the title's baseline.
@Composable
internal fun ReadOnlyViewHeaderContent(
    text: String,
    breakable: Boolean,
    modifier: Modifier = Modifier,
    additionalActions: List<ActionModel> = emptyList()
) {
    val i18n = LocalI18n.current
    val contextMenuExpanded = remember { mutableStateOf(false) }
    Row {
        // Remembered on text and breakable, so breakable() runs again only when either of them
        // changes.
        val textState = remember(text, breakable) {
            if (breakable) text.breakable() else text
        }
        // With Color.Unspecified the color comes from the text style, or from LocalContentColor
        // when the style gives none. alignByBaseline lines the title up with the menu.
        Text(
            textState,
            modifier.testTag("ViewTitle").alignByBaseline(),
            Color.Unspecified
        )
        // The weighted spacer pushes the menu to the end of the row.
        Spacer(Modifier.weight(1f))
        if (additionalActions.isNotEmpty()) {
            alignedByBaseline {
                // The menu sits in a fixed square box 3 units on each side.
                Box(
                    modifier = Modifier.size(3.unit)
                ) {
                    ItemMenu(
                        i18n.tr("Environment actions"),
                        additionalActions.map { action ->
                            action.asMenuItem(i18n)
                        },
                        expandedState = contextMenuExpanded
                    )
                }
            }
        }
    }
}
