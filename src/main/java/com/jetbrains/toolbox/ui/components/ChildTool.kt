/*
 * Renders a clickable list row for a child tool. The public overload passes the tool's title and
 * icon to the private overload, which keeps an "opening" flag created by rememberResettableState
 * with a timeout that defaults to RESETTABLE_STATE_TIMEOUT. A click sets the flag and then calls
 * onLaunch, so the row shows a status as soon as it is tapped. The public overload never passes
 * isEnabled, so rows built from it keep that parameter's default of true.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.SmallItem
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlin.time.Duration
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.animations.rememberResettableState

/**
 * Displays a list item for a child tool.
 */
@Composable
fun ChildTool(tool: InstalledToolViewState.ChildTool, onLaunch: () -> Unit, modifier: Modifier = Modifier) =
    ChildTool(title = tool.title, icon = tool.icon, onLaunch = onLaunch, modifier = modifier)

/**
 * Child tool item with enabled and disabled modes.
 */
@Composable
private fun ChildTool(
    title: String,
    icon: ImageId?,
    isEnabled: Boolean = true,
    onLaunch: () -> Unit,
    modifier: Modifier = Modifier,
    openingStateDuration: Duration = RESETTABLE_STATE_TIMEOUT
) {

    // after launching, the tool will be in "opening..." state for a short time
    var openingState by rememberResettableState(default = false, timeout = openingStateDuration)
    // The title is passed in the secondary slot, and the leading slot receives the icon size that
    // SmallItem supplies.
    SmallItem(
        secondary = {
            ItemTitle(
                name = title,
                state = when (openingState) {
                    // The label is translated through LocalI18n each time this recomposes; when
                    // the flag is false, ItemTitle gets a null state instead.
                    true -> LocalI18n.current.tr("opening…")
                    else -> null
                }
            )
        },
        modifier = modifier,
        onClick = {
            openingState = true

            onLaunch()
        },
        leading = { size ->
            Box(modifier = Modifier
                .width(ItemSize.L.iconSize), contentAlignment = Alignment.CenterEnd) {
                // A null icon gives a null image. The box is fixed to the large item's icon width
                // with content aligned to the end, so icons of a smaller size line up on their
                // right edge. A title of "Tools" gives the description "Tools icon".
                Image(
                    image = icon?.image,
                    contentDescription = "$title icon",
                    modifier = Modifier.size(size),
                    colorFilter = when (isEnabled) {
                        // Disabled rows draw the icon in black and white.
                        false -> ColorFilter.blackAndWhite()
                        true -> null
                    }
                )
            }
        },
    )
}
