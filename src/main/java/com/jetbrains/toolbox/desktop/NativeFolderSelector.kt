/*
 * Lets the user pick a directory with a platform-specific dialog and returns its absolute path, or
 * the initial path when the dialog is cancelled. Linux uses a Swing chooser, Windows a native call
 * with the window handle, and macOS an AWT FileDialog.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.JBRFileDialog
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef
import java.awt.FileDialog
import java.awt.Window
import java.io.File
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.UIManager
import org.tinylog.kotlin.Logger

class NativeFolderSelector (private val parentWindow: Window, private val windowHandle: Long) {
  fun chooseDirectory(initialSelection: String): String {
    return when (OS.type) {
      OS.Type.Linux -> {
        try {
          // If switching look and feel fails, the error is only logged and the chooser still
          // opens.
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        }
        catch (ex: Throwable) {
          Logger.debug(ex)
        }

        val chooser = JFileChooser()
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        chooser.currentDirectory = File(initialSelection)
        // Blocks until the modal dialog closes.
        val result = chooser.showOpenDialog(parentWindow)
        if (result == JFileChooser.APPROVE_OPTION) {
          chooser.selectedFile.absolutePath
        }
        else {
          initialSelection
        }
      }
      OS.Type.Windows -> {
        // The native call's result is returned directly as a string.
        NativeInteropWin32.INSTANCE.selectFolder(WinDef.HWND(Pointer.createConstant(windowHandle)), WString(initialSelection)).toString()
      }
      OS.Type.Mac -> {
        // FileDialog needs a JFrame or JDialog owner, and any other window type throws
        // IllegalStateException.
        val dialog = when (parentWindow) {
          is JFrame -> FileDialog(parentWindow)
          is JDialog -> FileDialog(parentWindow)
          else -> error("unknown window type " + parentWindow::class.qualifiedName)
        }.apply {
          directory = initialSelection
          // hint 2 makes the JBR dialog select directories
          JBRFileDialog.get(this)?.let { it.hints = it.hints or 2 }
        }
        dialog.isVisible = true
        // A null file means the dialog was cancelled.
        if (dialog.file != null) {
          val folder = File(dialog.directory, dialog.file)
          // If a file rather than a folder was picked, its parent folder is returned.
          if (!folder.isDirectory) {
            folder.parentFile.absolutePath
          } else {
            folder.absolutePath
          }
        } else initialSelection
      }
    }
  }
}
