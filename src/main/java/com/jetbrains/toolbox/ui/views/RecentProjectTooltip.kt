/*
 * Draws a small environment badge with a hover tooltip for a recent project. A project with an
 * environment icon gets that icon tinted with the primary text color, under a tooltip showing its
 * location. A project without one is treated as local and gets the shared local icon under a
 * translated "Local" tooltip.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

internal class RecentProjectTooltip(private val project: RecentProjectsState.Project, private val i18n: I18n) {

    @Composable
    operator fun invoke() {
        // Projects without an environment icon are local ones
        val local = project.environmentIcon == null
        if (!local) {
            TooltipArea(project.location) {
                // A deleted project keeps its badge, but drawn at 0.3 alpha on top of the 2-unit
                // size.
                Image(image = project.environmentIcon?.image(project.projectId), contentDescription = project.name, modifier = Modifier.size(2.unit).let { mod ->
                    if (project.deleted) {
                        mod.alpha(0.3f)
                    } else {
                        mod
                    }
                }, colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current))
            }
        } else {
            // Only the tooltip text is translated; the project name is still the icon's content
            // description.
            TooltipArea(i18n.tr("Local")) {
                Icon(GatewayImageKeys.local, project.name, modifier = Modifier.size(2.unit), tint = CrystalPalette.General.primaryText.current)
            }
        }
    }
}
