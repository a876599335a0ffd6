package org.jetbrains.crystal.layout

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.crystal.images.CrystalImageKeys

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * A row whose children stand [spacing] apart.
 */
@Composable
fun HorizontalZebra(
    spacing: Dp,
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable RowScope.() -> Unit,
) = Row(modifier, Arrangement.spacedBy(spacing), verticalAlignment, content)

/**
 * A column whose children stand [spacing] apart.
 */
@Composable
fun VerticalZebra(
    spacing: Dp,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) = Column(modifier, Arrangement.spacedBy(spacing), horizontalAlignment, content)

/**
 * Puts [content] on the row's text baseline. Content without text of its own (an icon) is
 * centred on a line of [textStyle] text.
 */
@Composable
fun RowScope.alignedByBaseline(
    textStyle: TextStyle = LocalTextStyle.current,
    content: @Composable BoxScope.() -> Unit,
) {
    val lineHeight = with(LocalDensity.current) { textStyle.fontSize.roundToPx() }
    Box(
        Modifier.alignBy { measured ->
            measured[FirstBaseline].takeIf { it != AlignmentLine.Unspecified }
                ?: (measured.measuredHeight / 2 + lineHeight * 35 / 100)
        },
        contentAlignment = Alignment.CenterStart,
        content = content,
    )
}

val DefaultScrollablePadding = PaddingValues(horizontal = 2.5.unit, vertical = 2.unit)

/**
 * A column that scrolls vertically, with a scrollbar at its end.
 */
@Composable
fun ScrollableColumn(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultScrollablePadding,
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    VerticalScrollable(rememberScrollbarAdapter(scrollState), modifier) {
        Column(Modifier.fillMaxWidth().verticalScroll(scrollState).padding(contentPadding), content = content)
    }
}

/**
 * Scrollable [content] with a thin scrollbar over its end edge.
 */
@Composable
fun VerticalScrollable(
    adapter: ScrollbarAdapter,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier) {
        content()
        VerticalScrollbar(adapter, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/**
 * A vertically scrolling block of [content] with its own scroll state.
 */
@Composable
fun VerticalScrollableLayout(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    ScrollableColumn(modifier, PaddingValues(), content = content)

/**
 * The kinds of badge that [WithBadge] puts on a corner of its content.
 */
enum class Badge {
    None,
    Notification,
    Warning,
    Progress,
}

val DefaultBadgeSize: Dp = 1.unit

/**
 * [content] with a [badge] dot on the corner given by [alignment].
 */
@Composable
fun WithBadge(
    badge: Badge,
    modifier: Modifier = Modifier,
    size: Dp = DefaultBadgeSize,
    alignment: BadgeAlignment = BadgeAlignment.TopEnd,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier) {
        content()
        // One dot a kind: red for a notification, yellow for a warning, the accent for progress.
        val color = when (badge) {
            Badge.None -> null
            Badge.Notification -> CrystalPalette.Statuses.red
            Badge.Warning -> CrystalPalette.Statuses.yellow
            Badge.Progress -> CrystalPalette.Blues.primaryAccent
        }
        if (color != null) {
            Box(
                Modifier.align(alignment.toAlignment()).size(size)
                    .background(color.current, CircleShape)
            )
        }
    }
}

/**
 * The header of a list's column: its [title] in the secondary color, then [content].
 */
@Composable
fun ColumnHeader(title: String, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit = {}) {
    WithContentColor(CrystalPalette.General.secondaryText) {
        Row(modifier.fillMaxWidth().padding(vertical = 0.5.unit), Arrangement.spacedBy(1.unit), Alignment.CenterVertically) {
            Text(title)
            content()
        }
    }
}

/**
 * The scope of a [CollapsibleColumn]'s content.
 */
interface CollapsibleColumnScope : ColumnScope

private class CollapsibleColumnScopeImpl(scope: ColumnScope) : CollapsibleColumnScope, ColumnScope by scope

/**
 * A column under a header that shows or hides it. Clicking the header calls [onExpandedChange]
 * with the opposite of [expanded]; [label] names the header for accessibility.
 */
@Composable
fun CollapsibleColumn(
    headerContent: @Composable () -> Unit,
    label: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable CollapsibleColumnScope.() -> Unit,
) {
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().clickable { onExpandedChange(!expanded) }.semantics { contentDescription = label },
            Arrangement.spacedBy(0.5.unit),
            Alignment.CenterVertically,
        ) {
            Icon(CrystalImageKeys.expand, null, modifier = Modifier.rotate(if (expanded) 0f else -90f))
            headerContent()
        }
        AnimatedVisibility(expanded, enter = defaultVerticalExpandTransition, exit = defaultVerticalShrinkTransition) {
            Column { CollapsibleColumnScopeImpl(this).content() }
        }
    }
}
