/*
 * Builds the "Open with" dropdown entries for a project and joins groups of dropdown items with
 * separators. The first launch method is the one the main button uses: it is shown dimmed with a
 * checkmark and cannot be clicked. Later methods that are installed tools get a click handler that
 * stores them as the project's custom launch method through the launcher.
 */
package com.jetbrains.toolbox.ui.components.projects

import org.jetbrains.crystal.DropdownItem
import com.jetbrains.toolbox.tools.model.ProjectId
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.viewmodel.projects.InstalledToolLaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.geometry.unit

fun openWithMenuItems(
    projectId: ProjectId,
    launchMethods: List<LaunchMethodViewState>,
    projectLauncher: SafeProjectLauncher,
    i18n: I18n
): List<DropdownItem> {
    // With zero or one method there is nothing to choose, so the section is empty and delimited
    // drops it.
    if (launchMethods.size <= 1) {
        return emptyList()
    }
    // Produces a read-only header followed by one item per method, so three methods give four
    // items.
    return listOf(
        MenuItem(text = i18n.tr("Open with:"), readOnly = true)
    ) + launchMethods.mapIndexed { index, launchMethod ->
        val isButtonActionLaunchMethod = index == 0
        // onClick stays null for the first entry and for any method that is not an installed tool,
        // making those rows inert.
        MenuItem(
            onClick = if (!isButtonActionLaunchMethod && launchMethod is InstalledToolLaunchMethodViewState) {
                { projectLauncher.setCustomLaunchMethod(projectId, launchMethod.launchMethodId) }
            } else {
                null
            },
            accessibleContent = launchMethod.name
        ) { _ -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Medium content alpha dims only the icon of the button's current method.
            val alpha = if (isButtonActionLaunchMethod) ContentAlpha.medium else 1f
            Image(
                image = launchMethod.icon?.image(launchMethod.launchMethodId),
                contentDescription = "Icon",
                modifier = Modifier.size(3.unit),
                alpha = alpha
            )
            Spacer(Modifier.width(1.unit))
            // The fixed text width keeps the checkmark column aligned across rows whatever the
            // name length.
            Text(
                text = launchMethod.name,
                modifier = Modifier.requiredWidth(192.dp)
            )
            Spacer(Modifier.width(1.unit))

            val imageSize = (2.unit)

            // Only the button launch method gets a checkmark; the others keep its space empty
            val checkMarkModifier = Modifier.size(imageSize)
            when {
                isButtonActionLaunchMethod -> {
                    Icon(
                        key = CrystalImageKeys.checkmark,
                        contentDescription = "Selected",
                        modifier = checkMarkModifier
                    )
                }
                else -> {
                    // A spacer of the checkmark's size keeps the unchecked rows aligned with the
                    // checked one.
                    Spacer(modifier = checkMarkModifier)
                }
            }
        } }
    }
}

/**
 * Concatenates the non-empty groups with a separator before each group after the first. For
 * example, [A,B], [], [C] becomes A, B, separator, C. If every group is empty, the result is
 * empty.
 */
fun delimited(vararg items: List<DropdownItem>): List<DropdownItem> {
    return items
        .filter { it.isNotEmpty() }
        .mapIndexed { idx, list ->
            if (idx != 0) {
                listOf(MenuSeparator()) + list
            } else {
                list
            }
        }
        .flatten()
}
