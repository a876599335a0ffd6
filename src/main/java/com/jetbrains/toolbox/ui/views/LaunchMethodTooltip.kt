/*
 * Shows a launch method's icon at 2 units square inside a tooltip carrying the method name, which
 * also serves as the image's content description.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit

internal class LaunchMethodTooltip(private val state: LaunchMethodViewState) {

    @Composable
    operator fun invoke() {
        // With no icon, nothing is emitted at all, so the tooltip is not shown either.
        state.icon?.also { icon ->
            TooltipArea(state.name) {
                Image(
                    image = icon.image(state.launchMethodId),
                    contentDescription = state.name,
                    modifier = Modifier.size(2.unit)
                )
            }
        }
    }
}
