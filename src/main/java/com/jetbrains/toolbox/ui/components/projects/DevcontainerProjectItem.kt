/*
 * Draws one devcontainer project as a list row whose title status and path follow three observable
 * values of the project. Each value is collected as Compose state, so a change in any of them
 * recomposes the row. A click starts the project's launch in the caller's coroutine scope and
 * returns at once.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject.ContainerStatus
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject.ToolboxAgentStatus
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.SecondaryText

/**
 * A devcontainer's project: its name, then its path and the state of its container; a click
 * launches it.
 */
@Composable
internal fun DevcontainerProjectItem(
    project: DevcontainerProject,
    scope: CoroutineScope,
    itemContentPadding: PaddingValues,
    i18n: I18n,
    modifier: Modifier = Modifier,
) {
    // collectAsState without an initial value reads the current value of each state flow and
    // recomposes this item whenever one changes.
    val details = project.details.collectAsState()
    val container = project.containerStatus.collectAsState()
    val agent = project.toolboxAgentStatus.collectAsState()
    // The first match wins: while the agent is Deploying the label reads Preparing… even if the
    // container is Running; any other combination gives no status label.
    val status = when {
        agent.value == ToolboxAgentStatus.Deploying -> i18n.tr("Preparing…")
        container.value == ContainerStatus.Running -> i18n.tr("Running")
        container.value == ContainerStatus.Stopped -> i18n.tr("Stopped")
        else -> null
    }
    // Any details state other than Retrieved gives null, and the description slot is then left out
    // rather than drawn empty.
    val path = (details.value as? DevcontainerProject.Details.Retrieved)?.projectPath
    MiddleItem(
        modifier = modifier,
        title = { ItemTitle(project.name, state = status) },
        description = path?.let { { SecondaryText(it) } },
        contentPadding = itemContentPadding,
        onClick = { scope.launch { project.launch() } },
    )
}
