package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.SecondaryText

/**
 * A project that could not be opened because its folder is gone.
 */
data class NonExistentProjectDialogState(val projectId: ProjectId, val path: String)

/**
 * Offers to remove from the list a project whose folder was moved or deleted; nothing shows while
 * [thisProjectIsNonExistent] is null. Removing hides the project ([onConfirm] with true).
 */
@Composable
fun NonExistentProjectDialog(
    thisProjectIsNonExistent: NonExistentProjectDialogState?,
    onConfirm: (ProjectId, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val state = thisProjectIsNonExistent ?: return
    val i18n = LocalI18n.current
    Dialog(
        primaryButton = i18n.tr("Remove from list"),
        onPrimaryAction = {
            onConfirm(state.projectId, true)
            onDismiss()
        },
        dismissButton = i18n.tr("Cancel"),
        onDismissAction = { onDismiss() },
        titleContent = { Text(i18n.tr("The project no longer exists")) },
    ) {
        SecondaryText(i18n.tr("{{path}} was moved or deleted.", "path" to state.path))
    }
}
