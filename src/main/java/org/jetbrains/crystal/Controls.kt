package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.jetbrains.toolbox.crystal.images.CrystalImageKeys

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A spinner followed by [content]; with a [progress] between 0 and 1 the spinner shows it.
 */
@Composable
fun Loader(
    modifier: Modifier = Modifier,
    progress: Float? = null,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(1.unit),
    content: @Composable RowScope.() -> Unit = {},
) {
    Row(modifier, horizontalArrangement, verticalAlignment) {
        val color = CrystalPalette.Blues.primaryAccent.current
        if (progress == null) {
            CircularProgressIndicator(Modifier.size(2.unit), color, strokeWidth = 2.dp)
        } else {
            CircularProgressIndicator(progress, Modifier.size(2.unit), color, strokeWidth = 2.dp)
        }
        content()
    }
}

private val AvatarColors = listOf(
    CrystalPalette.Blues.primaryAccent,
    CrystalPalette.Statuses.green,
    CrystalPalette.Statuses.purple,
    CrystalPalette.Statuses.yellow,
    CrystalPalette.Statuses.red,
    CrystalPalette.Statuses.pink,
)

/**
 * The initials of [text] (the first letters of its first two words) on a color that [seed] picks,
 * so that the same seed always gets the same color. A [deleted] avatar is greyed out.
 */
@Composable
fun Avatar(
    text: String,
    modifier: Modifier = Modifier,
    seed: String = text,
    avatarFontFamily: FontFamily? = null,
    customAvatarTextColor: Color? = null,
    size: Dp = 3.unit,
    avatarShape: Shape = CircleShape,
    deleted: Boolean = false,
) {
    val background = AvatarColors[Math.floorMod(seed.hashCode(), AvatarColors.size)].current
    val initials = text.split(' ', '-', '_', '.').filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }
    Box(
        modifier.size(size).clip(avatarShape).background(if (deleted) CrystalPalette.General.tertiaryText.current else background)
            .alpha(if (deleted) 0.5f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            initials,
            color = customAvatarTextColor ?: CrystalPalette.Grays.white100,
            style = TextStyle(fontSize = (size.value * 0.4f).sp, fontFamily = avatarFontFamily),
        )
    }
}

/**
 * A column of radio buttons, one for each of [items]; choosing one calls [onValueChange] with its
 * value.
 */
@Composable
fun <T> RadioButtonGroup(
    items: List<RadioItem<T>>,
    value: T,
    modifier: Modifier = Modifier,
    onValueChange: (T) -> Unit,
) {
    Column(modifier, Arrangement.spacedBy(0.5.unit)) {
        for (item in items) {
            Row(
                Modifier.clickable(enabled = item.enabled, role = Role.RadioButton) { onValueChange(item.value) },
                Arrangement.spacedBy(0.5.unit),
                Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = item.value == value,
                    onClick = { onValueChange(item.value) },
                    enabled = item.enabled,
                    colors = RadioButtonDefaults.colors(),
                )
                Column {
                    item.content()
                    item.description?.let { description -> SecondaryTextContent(description) }
                }
            }
        }
    }
}

@Composable
private fun SecondaryTextContent(content: @Composable () -> Unit) {
    org.jetbrains.crystal.theme.WithContentColor(CrystalPalette.General.secondaryText, content = content)
}

/**
 * A check box with its [text]; clicking either toggles it.
 */
@Composable
fun Checkbox(
    text: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier.clickable(enabled = enabled, role = Role.Checkbox) { onCheckedChange(!checked) },
        Arrangement.spacedBy(0.5.unit),
        Alignment.CenterVertically,
    ) {
        androidx.compose.material.Checkbox(checked, onCheckedChange, enabled = enabled, colors = CheckboxDefaults.colors())
        Label(text, enabled = enabled)
    }
}

/**
 * A help icon that opens [dialog] in a popup while [expanded]: [onShow] on click, [onHide] when
 * the popup is dismissed. With an [icon] content, that content takes the help icon's place;
 * [modifier] sizes the popup's content.
 */
@Composable
fun ContextHelp(
    expanded: Boolean,
    onShow: () -> Unit,
    onHide: () -> Unit,
    dialog: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit = { Icon(CrystalImageKeys.contextHelp, null) },
) {
    Box(Modifier.clickable(onClick = onShow).pointerHoverIcon(PointerIcon.Hand)) {
        icon()
        if (expanded) {
            Popup(onDismissRequest = onHide, properties = PopupProperties(focusable = true)) {
                Box(modifier) { RichTooltip { dialog() } }
            }
        }
    }
}

/**
 * A tooltip with [text] followed by the hotkeys that do the same, in the secondary color.
 */
@Composable
fun HotkeyTooltip(text: String, hotkeys: Array<Hotkey>) {
    RichTooltip {
        Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
            Text(text)
            Text(hotkeys.joinToString(", "), color = CrystalPalette.General.secondaryText.current)
        }
    }
}

@Composable
fun HotkeyTooltip(text: String, hotkey: Hotkey) = HotkeyTooltip(text, arrayOf(hotkey))

val dialogCornerRadius: Dp = 1.unit

fun DialogShape(): Shape = RoundedCornerShape(dialogCornerRadius)

private val DialogWidth = 50.unit

/**
 * A modal dialog over a [skrimColor] scrim: the title, [content], then the buttons. Enter
 * presses the primary button and Escape the dismiss button.
 */
@Composable
fun Dialog(
    primaryButton: String,
    onPrimaryAction: (EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    backgroundColor: Color = CrystalPalette.General.popupBackground.current,
    contentColor: Color = CrystalPalette.General.primaryText.current,
    skrimColor: Color = CrystalPalette.Grays.black28,
    dismissButton: String? = null,
    onDismissAction: (EventGenerator) -> Unit = {},
    titleContent: (@Composable () -> Unit)? = null,
    footerContent: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    DisposableShortcutSubscription(enabled, dismissButton) {
        if (enabled) addShortcut(Hotkey(java.awt.event.KeyEvent.VK_ENTER), onPreviewEvent = true) { onPrimaryAction(EventGenerator.Keyboard) }
        if (dismissButton != null) addShortcut(Hotkey(java.awt.event.KeyEvent.VK_ESCAPE)) { onDismissAction(EventGenerator.Keyboard) }
    }
    // Over the whole window wherever the caller composes it; it takes the focus, so its fields get
    // the typed keys (Enter goes to the window's shortcut before them), and of the keys they leave
    // only Escape reaches the window's shortcuts.
    Popup(WindowOrigin, null, PopupProperties(focusable = true), onKeyEvent = { it.key != Key.Escape }) {
    Box(Modifier.fillMaxSize().background(skrimColor).clickable(indication = null, interactionSource = null) {}, Alignment.Center) {
        Column(
            modifier.width(DialogWidth).clip(DialogShape()).background(backgroundColor)
                .then(Modifier.padding(2.5.unit)),
            Arrangement.spacedBy(2.unit),
        ) {
            org.jetbrains.crystal.theme.WithContentColor(contentColor) {
                titleContent?.invoke()
                content()
                Row(Modifier, Arrangement.spacedBy(1.unit, Alignment.End), Alignment.CenterVertically) {
                    footerContent?.invoke()
                    if (dismissButton != null) {
                        Button(dismissButton) { onDismissAction(EventGenerator.Mouse) }
                    }
                    Button(primaryButton, enabled = enabled, primary = !danger, danger = danger) {
                        onPrimaryAction(EventGenerator.Mouse)
                    }
                }
            }
        }
    }
    }
}

private object WindowOrigin : androidx.compose.ui.window.PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: androidx.compose.ui.unit.IntRect,
        windowSize: androidx.compose.ui.unit.IntSize,
        layoutDirection: androidx.compose.ui.unit.LayoutDirection,
        popupContentSize: androidx.compose.ui.unit.IntSize,
    ) = androidx.compose.ui.unit.IntOffset.Zero
}
