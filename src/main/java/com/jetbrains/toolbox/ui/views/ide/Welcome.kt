/*
 * Builds an installed IDE's welcome page from the model's state flow. The page has two columns: a
 * fixed-width left column with the tool's icon, version and actions, and a right column with
 * project buttons above a scrolling project list. Every action is forwarded to the model by method
 * reference, and clicking a project passes its id to launchProject. Until the state is non-null,
 * the page shows only a loader.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * An installed IDE's welcome page: its projects, opened with a click, and the IDE's own actions
 * (new, open, clone, customize, plugins, learn, settings) beside its update and version actions.
 */
@Composable
fun Welcome(model: WelcomeScreenModel) {
    val i18n = LocalI18n.current
    val state by model.state.collectAsState()
    // Loader() returns Unit, so this single expression draws the loader and leaves the function.
    // Nothing below runs while the state is null.
    val current = state ?: return Loader()
    View(viewTitle = ViewTitle(notr(current.toolName))) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(2.unit)) {
            // The width is fixed at 20 units, so long labels wrap instead of taking space from the
            // project list.
            Column(Modifier.width(20.unit), verticalArrangement = Arrangement.spacedBy(0.75.unit)) {
                Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
                    ToolIcon(current.icon, size = 4.unit)
                    SecondaryText(current.toolVersion)
                }
                Link(i18n.tr("Customize"), onClick = model::customizeIde)
                Link(i18n.tr("Plugins"), onClick = model::plugins)
                Link(i18n.tr("Learn"), onClick = model::learn)
                Link(i18n.tr("Settings"), onClick = model::settings)
                Link(i18n.tr("What's new"), onClick = model::whatsNew)
                Link(i18n.tr("Other versions"), onClick = model::otherVersions)
                // The Update button depends only on canBeUpdated, not on toolUpdate. For example,
                // a non-null toolUpdate with canBeUpdated false shows "Skip this update" without
                // an Update button.
                if (current.canBeUpdated) Button(i18n.tr("Update"), primary = true, onClick = model::update)
                if (current.toolUpdate != null) Link(i18n.tr("Skip this update"), onClick = model::skipUpdate)
                // "Roll back" appears only when the state carries a downgrade target. It is
                // independent of the update actions above it.
                if (current.toolDowngrade != null) Link(i18n.tr("Roll back"), onClick = model::downgrade)
                Link(i18n.tr("Uninstall"), onClick = model::uninstall)
            }
            // The weight gives this column whatever width is left after the 20-unit column and the
            // 2-unit gap.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.unit)) {
                Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                    Button(i18n.tr("New Project"), primary = true, onClick = model::createProject)
                    Button(i18n.tr("Open"), onClick = model::openProject)
                    Button(i18n.tr("Clone Repository"), onClick = model::cloneFromVcs)
                }
                Text(i18n.tr("Projects"), style = MaterialTheme.typography.subtitle2)
                VerticalScrollableLayout(Modifier.fillMaxWidth()) {
                    for (project in current.projects) {
                        // clickable comes before padding, so the padding lies inside the clickable
                        // area and the whole padded block, not only its text, launches the
                        // project.
                        Column(Modifier.fillMaxWidth().clickable { model.launchProject(project.id) }.padding(vertical = 0.5.unit)) {
                            Text(project.name)
                            SecondaryText(project.directory.toString())
                        }
                    }
                }
            }
        }
    }
}
