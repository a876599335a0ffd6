/*
 * Shows the prompt to restart the Toolbox App so an update can finish, choosing between two
 * dialogs. While any tool is being modified, a notice with a single OK button appears, and that
 * button calls onCancel. Otherwise a restart prompt appears whose text depends on the number of
 * active connections; confirming calls onRestart and dismissing calls onCancel.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.EventGenerator

@Composable
fun RestartToUpdateDialog(
    activeConnectionsCount: Int,
    nonIdleToolsCount: Int,
    onRestart: (EventGenerator) -> Unit,
    onCancel: (EventGenerator) -> Unit
) {
  val i18n = LocalI18n.current
  // Tool modifications take priority: once nonIdleToolsCount is 1 or more, activeConnectionsCount
  // is ignored.
  if (nonIdleToolsCount > 0) {
    Dialog(i18n.tr("OK"), onCancel, content = {
      Text(
          trn(
              i18n,
              "{0,number,integer} tool is being modified. You will be able to update the " + "Toolbox App once the modification is complete.",
              "{0,number,integer} tools are being modified. You will be able to update the " + "Toolbox App once all modifications are complete.",
              nonIdleToolsCount,
              nonIdleToolsCount
          )
      )
    })

    // Returning here stops the restart dialog from also being composed.
    return
  }

  val restartText = if (activeConnectionsCount == 0) {
    i18n.tr("You can safely restart the Toolbox App to complete the update.")
  } else {
    // trn gets both message forms and the count, for example 1 gives the singular "connection"
    // form and 3 the plural form.
    trn(
        i18n,
        "You currently have {0,number,integer} active connection. It will be terminated when the " + "Toolbox App restarts to complete the update. Do you want to continue?",
        "You currently have {0,number,integer} active connections. They will be terminated when the " + "Toolbox App restarts to complete the update. Do you want to continue?",
        activeConnectionsCount,
        activeConnectionsCount
    )
  }

  Dialog(
      i18n.tr("Restart Now"),
      onRestart,
      dismissButton = i18n.tr("Cancel"),
      onDismissAction = onCancel,
      content = {
        Text(restartText)
      }
  )
}
