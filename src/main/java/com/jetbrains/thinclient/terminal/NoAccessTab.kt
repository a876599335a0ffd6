/*
 * Presents a terminal tab that holds no usable terminal session and shows only explanatory text.
 * The widget's component is swapped for a text panel whose message is filled at construction and
 * can be rebuilt through updateEmptyText. In the default mode the text explains that terminal
 * creation is denied and adds a link that asks for full access. In following mode it shows only a
 * session-unavailable message.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.cwm.frontend.CodeWithMeFrontendBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsRequestLevel
import com.jetbrains.thinclient.services.ThinClientPermissionInteractionManager
import java.awt.BorderLayout
import javax.swing.JComponent
import org.jetbrains.plugins.terminal.JBTerminalSystemSettingsProvider
import org.jetbrains.plugins.terminal.ShellTerminalWidget

class NoAccessTab(
  project: Project,
  settingsProvider: JBTerminalSystemSettingsProvider,
  parent: Disposable,
) : ShellTerminalWidget(project, settingsProvider, parent) {

  private val panel: JBPanelWithEmptyText = JBPanelWithEmptyText(BorderLayout()).withBorder(JBUI.Borders.empty())

  init {
    updateEmptyText()
  }

  /**
   * Anyone embedding this widget gets the text panel instead of a terminal view.
   */
  override fun getComponent(): JComponent = panel

  internal fun updateEmptyText(isForFollowing: Boolean = false) = with(panel.emptyText) {
    // Clearing first stops repeated calls from stacking old lines under the new ones.
    clear()
    // The pair is (message, whether to add the permission link). Following mode yields (session
    // unavailable, false), and the default yields (creation not allowed, true).
    val (reason, shouldShowAskingAction) = if (isForFollowing) {
      CodeWithMeFrontendBundle.message("terminal.session.unavailable") to false
    }
    else {
      CodeWithMeFrontendBundle.message("terminal.creation.is.not.allowed.label") to true
    }
    appendLine(reason)
    if (shouldShowAskingAction) {
      appendLine(CodeWithMeFrontendBundle.message("presentation.permissions.full.access.tooltip"),
                 SimpleTextAttributes.LINK_ATTRIBUTES) {
        // Clicking the link asks for the full-access permission level, tagged with the tool-window
        // content source string.
        ThinClientPermissionInteractionManager.askForPermissions(PermissionsRequestLevel.FULL_ACCESS, "ToolwindowContent")
      }
    }
  }
}
