/*
 * Builds the bordered message boxes used across the UI, and every variant ends in the Message
 * overload that takes an icon lambda and places an optional icon and the content side by side in
 * an Island. Info, warning and error variants differ only in icon key and accent color, both taken
 * from the theme values at the end of the file. The Dynamic variants and PluginUpdateAvailable
 * wrap the box in a fade with vertical expand and shrink, driven by a visibility flag. A client
 * progress message collects its item's value and state flows to drive a bar and a Cancel link.
 * Text with trailing links goes through MessageTextAndActions, whose subcomposed layout puts the
 * links beside the text when they fit and below it otherwise.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.components.gateway.animatedBorder
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import com.jetbrains.toolbox.i18n.trl
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

@Composable
fun CwmProgressMessage(
    item: NotificationManagerImpl.Companion.CWMNotification.ProgressItem,
    modifier: Modifier = Modifier,
    onCancel: () -> Unit,
) {
    // Read once here and handed to CwmProgressMessageContent, which takes it as a parameter.
    val i18n = LocalI18n.current
    Message(
        { InfoMessageIcon() },
        modifier,
        paddingValues = PaddingValues(getUnit(1.5)),
        borderColor = CrystalPalette.Blues.primaryAccent.current,
    ) {
        // Header, title, progress bar and Cancel link are stacked vertically half a unit apart.
        VerticalZebra(spacing = getUnit(.5)) {
            CwmProgressMessageContent(item, i18n, onCancel)
        }
    }
}

@Composable
fun PluginUpdateAvailable(plugin: InstalledPluginViewState?, onUpdateRequest: () -> Unit) {
    val i18n = LocalI18n.current
    // Shown only while the plugin exists and reports an update; a null plugin keeps the box
    // hidden.
    MessageAnimatedVisibility(plugin?.update != null) {
        Message(
            { InfoMessageIcon() },
            paddingValues = PaddingValues(horizontal = getUnit(1.5), vertical = getUnit(1)),
            borderColor = DefaultInfoMessageAccent.current,
        ) {
            // i18n is read once at the top of this composable and passed down, rather than each
            // piece of content reading LocalI18n itself.
            PluginUpdateAvailableContent(plugin, i18n, onUpdateRequest)
        }
    }
}

@Composable
fun CheckingForUpdatesMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings
) {
    val i18n = LocalI18n.current
    Message(
        { InfoMessageIcon() },
        modifier,
        paddingValues = paddingValues,
        borderColor = CrystalPalette.Blues.primaryAccent.current,
    ) {
        Text(i18n.tr("Checking for updates…"))
    }
}

@Composable
fun InfoMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    Message(
        { InfoMessageIcon() },
        modifier,
        paddingValues = paddingValues,
        borderColor = DefaultInfoMessageAccent.current,
        content = content,
    )
}

@Composable
fun DynamicInfoMessage(
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    MessageAnimatedVisibility(visible) {
        InfoMessage(modifier, paddingValues, content)
    }
}

@Composable
fun WarningMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    Message(
        { WarningMessageIcon() },
        modifier,
        paddingValues = paddingValues,
        borderColor = DefaultWarningMessageAccent.current,
        content = content,
    )
}

@Composable
fun DynamicWarningMessage(
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    MessageAnimatedVisibility(visible) {
        WarningMessage(modifier, paddingValues, content)
    }
}

@Composable
fun ErrorMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    Message(
        { ErrorMessageIcon() },
        modifier,
        paddingValues = paddingValues,
        borderColor = DefaultErrorMessageAccent.current,
        content = content,
    )
}

@Composable
fun DynamicErrorMessage(
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    MessageAnimatedVisibility(visible) {
        ErrorMessage(modifier, paddingValues, content)
    }
}

@Composable
fun ProgressMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    // No icon, and the Island gets an unspecified border color, because the animatedBorder
    // modifier draws the outline around the island's corner radius.
    Message(
        icon = null,
        modifier.animatedBorder(islandCornerRadius, 2000),
        paddingValues = paddingValues,
        borderColor = Color.Unspecified,
        content = content,
    )
}

/**
 * Adapts a plain image key and tint into the icon lambda taken by the overload below, so both
 * overloads render identically.
 */
@Composable
fun Message(
    icon: ImageKey,
    iconTint: Color,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    borderColor: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit
) {
    Message(
        icon = { MessageIcon(icon, iconTint) },
        modifier = modifier,
        paddingValues = paddingValues,
        borderColor = borderColor,
        content = content,
    )
}

/**
 * The overload every other message composable reaches; passing null for icon leaves only the
 * content in the row.
 */
@Composable
fun Message(
    icon: (@Composable RowScope.() -> Unit)?,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    borderColor: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit,
) {
    Island(
        modifier,
        paddingValues,
        borderColor = borderColor,
    ) {
        HorizontalZebra(spacing = getUnit(1)) {
            MessageContent(icon, content)
        }
    }
}

/** The icon, when there is one, then the content, side by side. */
@Composable
private fun RowScope.MessageContent(icon: (@Composable RowScope.() -> Unit)?, content: @Composable RowScope.() -> Unit) {
    // With a null icon nothing is emitted before the content, so the content starts at the row's
    // leading edge.
    icon?.invoke(this)
    content()
}

/** A client's progress: its header and status, the bar, and Cancel while it can be cancelled. */
@Composable
private fun CwmProgressMessageContent(item: NotificationManagerImpl.Companion.CWMNotification.ProgressItem, i18n: I18n, onCancel: () -> Unit) {
    Text(item.header)
    SecondaryText(item.title)
    // An item without progress shows only its header and title, with no bar and no Cancel link.
    val progress = item.progress ?: return
    // Collecting both flows as state makes the bar and the link recompose each time the progress
    // emits a new value or state.
    val value = progress.value.collectAsState()
    val state = progress.state.collectAsState()
    LinearProgressIndicator(value.value, Modifier.fillMaxWidth())
    // Enabled only while the operation can be cancelled and has not been cancelled yet; a click
    // first asks the progress to cancel with a status text, then notifies the caller.
    Link(i18n.tr("Cancel"), enabled = state.value.isCancelable && !state.value.isCanceled, onClick = {
        progress.cancel(trl("Cancelling…"))
        onCancel()
    })
}

/** The plugin's pending update with the link that starts it. */
@Composable
private fun PluginUpdateAvailableContent(plugin: InstalledPluginViewState?, i18n: I18n, onUpdateRequest: () -> Unit) {
    // Returns without emitting anything when there is no plugin or no pending update.
    val update = plugin?.update ?: return
    MessageTextAndActions(
        i18n.tr("{{pluginName}} {{version}} is available", "pluginName" to plugin.name, "version" to update.version)
    ) {
        Link(i18n.tr("Update"), onClick = onUpdateRequest)
    }
}

/**
 * Lays out one text and a list of actions so the actions sit at the right of the text, or wrap
 * below it when the row is too narrow.
 */
@Composable
fun MessageTextAndActions(message: String, modifier: Modifier = Modifier, actions: @Composable RowScope.() -> Unit) {
    Box(modifier) {
        // This layout reads exactly two children, so the text and the action list must stay the
        // only two composables here.
        CustomFlowRowWithSubcomposition {
            Text(message)
            HorizontalActionsList(actions = actions)
        }
    }
}

@Composable
private fun CustomFlowRowWithSubcomposition(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Remembered per content lambda, so the measure policy is rebuilt only when a different
    // content is passed in.
    val measurePolicy: SubcomposeMeasureScope.(Constraints) -> MeasureResult = remember(content) {
        { constraints ->
            val verticalIntervalPx = MessageTextVerticalInterval.roundToPx()
            val horizontalIntervalPx = ActionsHorizontalInterval.roundToPx()
            val flowRowMaxWidth = constraints.maxWidth
            // Both children are measured with the full incoming constraints; the destructuring
            // needs at least two measurables, and fewer would throw.
            val (text, actions) = subcompose(Unit, content).map { it.measure(constraints) }
            // Actions go below the text when both don't fit in one row, otherwise they are right-aligned beside it
            if (text.width + horizontalIntervalPx + actions.width > flowRowMaxWidth) {
                // Stacked case: the height adds the vertical interval between the text and the
                // actions, and both start at the left edge.
                layout(flowRowMaxWidth, text.height + verticalIntervalPx + actions.height) {
                    text.placeRelative(0, 0)
                    actions.placeRelative(0, text.height + verticalIntervalPx)
                }
            } else {
                // Single-row case: the layout is as tall as the taller child, and both are
                // top-aligned.
                layout(flowRowMaxWidth, maxOf(text.height, actions.height)) {
                    text.placeRelative(0, 0)
                    actions.placeRelative(flowRowMaxWidth - actions.width, 0)
                }
            }
        }
    }
    // The layout always claims the full maximum width, so its parent must give it a bounded width.
    SubcomposeLayout(modifier, measurePolicy)
}

@Composable
fun HorizontalActionsList(modifier: Modifier = Modifier, actions: @Composable RowScope.() -> Unit) {
    // Actions wrap onto further lines when they overflow, with separate horizontal and vertical
    // gaps.
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(ActionsHorizontalInterval),
        verticalArrangement = Arrangement.spacedBy(ActionsVerticalInterval),
        content = actions
    )
}

@Composable
private fun MessageAnimatedVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // Fades in while expanding vertically and fades out while shrinking, so surrounding content
    // slides rather than jumps.
    FadeInOut(
        visible,
        modifier,
        defaultVerticalExpandTransition,
        defaultVerticalShrinkTransition,
        content = content,
    )
}

/**
 * Info, warning and error icons take their tint from the same accent used for that message's
 * border, so the icon and the outline always match.
 */
@Composable
@NonRestartableComposable
private fun InfoMessageIcon() {
    MessageIcon(GatewayImageKeys.connectionActive, DefaultInfoMessageAccent.current)
}

@Composable
@NonRestartableComposable
private fun WarningMessageIcon() {
    MessageIcon(GatewayImageKeys.warning, DefaultWarningMessageAccent.current)
}

@Composable
@NonRestartableComposable
private fun ErrorMessageIcon() {
    MessageIcon(GatewayImageKeys.error, DefaultErrorMessageAccent.current)
}

@Composable
@NonRestartableComposable
private fun MessageIcon(key: ImageKey, tint: Color, modifier: Modifier = Modifier, imageSize: Dp = getUnit(2)) {
    Icon(
        key = key,
        modifier = modifier,
        size = imageSize,
        tint = tint,
    )
}

/**
 * Used by every variant that does not pass its own padding; CwmProgressMessage and
 * PluginUpdateAvailable set their own values.
 */
private val DefaultMessagePaddings = PaddingValues(horizontal = getUnit(1.5), vertical = getUnit(1.75))
/**
 * The info and warning accents are public so other screens can match them, while the error accent
 * stays private to this file.
 */
val DefaultInfoMessageAccent: ThemeColor = CrystalPalette.Blues.primaryAccent
val DefaultWarningMessageAccent: ThemeColor = CrystalPalette.Statuses.yellow
private val DefaultErrorMessageAccent: ThemeColor = CrystalPalette.Statuses.red
private val MessageTextVerticalInterval = getUnit(1)
private val ActionsHorizontalInterval = getUnit(1.75)
private val ActionsVerticalInterval = getUnit(0.75)
