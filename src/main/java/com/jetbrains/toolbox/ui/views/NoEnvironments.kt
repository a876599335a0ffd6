/*
 * Renders the provider's empty state through NoContent, with a localized description and, only
 * when an icon is configured, an icon slot that draws it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit

// Draws the empty-state content shown when no environments are available.
@Composable
internal fun NoEnvironments(state: ProviderViewState) {
    val i18n = LocalI18n.current
    // When noEnvironmentsContent.icon is null, the ?.let yields null, so NoContent receives no
    // icon lambda at all rather than an empty one.
    NoContent(description = state.noEnvironmentsContent.description.localize(i18n), textModifier = Modifier.padding(horizontal = 13.unit), iconContent = state.noEnvironmentsContent.icon
        ?.let { icon ->
            {
                // The image is resolved with state.id, and the icon's configured width and height
                // are applied as dp.
                Image(
                    image = icon.icon.image(state.id),
                    modifier = Modifier.size(icon.size.width.dp, icon.size.height.dp)
                )
            }
        })
}
