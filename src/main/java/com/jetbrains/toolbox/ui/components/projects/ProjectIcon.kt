/*
 * Draws a project's icon in one of two ways, chosen by the runtime type of the icon data. Image
 * data is resolved from its icon set for the current light or dark theme and drawn at the given
 * size. Avatar data is handed to the generated avatar with its name and seed. Deleted projects are
 * dimmed in both branches, though only the image branch applies the opacity here.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.getMonospaceFontFamily

private val DefaultProjectIconSize = 3.5.unit

/**
 * The default avatar corner radius follows the size: a 28.dp icon gets a 4.dp radius.
 */
@Composable
fun ProjectIcon(
    iconData: ProjectIconData,
    modifier: Modifier = Modifier,
    size: Dp = DefaultProjectIconSize,
    avatarFontFamily: FontFamily = getMonospaceFontFamily(),
    customAvatarTextColor: Color? = null,
    avatarShape: Shape = RoundedCornerShape(size / 7),
    deleted: Boolean = false
) {
    when (iconData) {
        is ProjectImageIconData -> {
            // The dark variant is requested when the theme is not light. If the set has no default
            // for that theme, the function returns and draws nothing.
            val iconId =
                iconData.iconSet.getDefault(isDark = MaterialTheme.colors.isLight.not()) ?: return
            val image = iconId.image
            Image(
                image = image,
                contentDescription = null,
                modifier = with(modifier) {
                    // This shadows the outer modifier. The size is applied first and the opacity
                    // is appended after it.
                    val modifier = size(size)
                    if (deleted) {
                        // Deleted projects are drawn at 30% opacity.
                        modifier.alpha(0.3f)
                    } else {
                        modifier
                    }
                }
            )
        }
        is ProjectAvatarIconData -> {
            // The modifier is passed unsized, so the avatar sizes and dims itself from size and
            // deleted.
            Avatar(
                text = iconData.name,
                modifier = modifier,
                seed = iconData.avatarSeed,
                avatarFontFamily = avatarFontFamily,
                customAvatarTextColor = customAvatarTextColor,
                size = size,
                avatarShape = avatarShape,
                deleted = deleted
            )
        }
    }
}
