/*
 * Shows a remote SSH shell inside a buttonless dialog with no title pane, modal across the IDE,
 * and closes the dialog when the remote shell process ends. Construction calls init(), which
 * builds the center panel: credentials copied from the given SSH config feed an
 * SshTerminalDirectRunner, whose terminal widget is tied to the dialog's disposable. Once the
 * widget's TTY connector is available, the underlying process's exit future schedules close(0) on
 * the UI thread.
 */
package com.jetbrains.gateway.terminal

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.NlsContexts
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.util.getApplication
import com.jediterm.terminal.ProcessTtyConnector
import org.jetbrains.plugins.terminal.shellStartupOptions
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JComponent

class SshTerminalDialog(private val sshConfig: SshConfig, @NlsContexts.DialogTitle dialogTitle: String) : DialogWrapper(null, null,false, IdeModalityType.IDE, false) {

  init {
    title = dialogTitle
    // init() invokes createCenterPanel, so the SSH connection and shell start here during
    // construction, after the title is set.
    init()
    setSize(600, 400)
    isUndecorated = false
  }
  override fun createActions(): Array<Action> {
    return emptyArray() // filters out actions
  }
  override fun createTitlePane(): JComponent? {
    // Returning null drops the title pane.
    return null
  }
  override fun createCenterPanel(): JComponent {
    // No project is supplied to the dialog, so the application's default project is used for the
    // runner.
    val project: Project = ProjectManager.getInstance().defaultProject
    val optionsProvider = SshConsoleOptionsProvider()
    val credentials: RemoteCredentials = sshConfig.copyToCredentials()
    val terminalRunner = SshTerminalDirectRunner(project, credentials, optionsProvider.charset)
    // will be disposed in dialog's dispose()
    val terminalWidget: TerminalWidget = terminalRunner.startShellTerminalWidget(disposable, shellStartupOptions(null), true)
    val terminalComponent = terminalWidget.component.apply {
      requestFocus()
    }
    // The callback gets the widget's connector; if it is not a process-backed connector, nothing
    // closes the dialog automatically.
    terminalWidget.ttyConnectorAccessor.executeWithTtyConnector { ttyConnector ->
      val processTtyConnector: ProcessTtyConnector? = ShellTerminalWidget.getProcessTtyConnector(ttyConnector)
      // whenComplete fires on both normal and exceptional exit, and invokeLater with the
      // component's modality state lets close run on the UI thread while this modal dialog is
      // showing.
      processTtyConnector?.process?.onExit()?.whenComplete { _, _ ->
        getApplication().invokeLater({ close(0) }, ModalityState.stateForComponent(terminalComponent))
      }
    }

    return terminalComponent.apply {
      border = BorderFactory.createEmptyBorder()
      putClientProperty("isVisualPaddingCompensatedOnComponentLevel", false)
    }
  }
}
