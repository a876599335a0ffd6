/*
 * Shows a folder picker owned by a Compose window or dialog and returns the chosen path. Linux
 * gets a Swing JFileChooser in the system look and feel. Windows gets a Win32 call that receives
 * the parent's native handle. macOS gets an AWT FileDialog with a JetBrains Runtime hint. On Linux
 * and macOS, cancelling returns initialSelection unchanged.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.awt.ComposeWindow
import com.jetbrains.desktop.JBRFileDialog
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef
import org.tinylog.kotlin.Logger
import java.awt.Dialog
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Window
import java.io.File
import javax.swing.JFileChooser
import javax.swing.UIManager

class NativeFolderSelector(private val parentWindow: Window) {
    /**
     * The handle is read at construction, so any other window type fails here with
     * IllegalArgumentException, before any dialog is shown.
     */
    private val handle: Long = when (parentWindow) {
        is ComposeWindow -> parentWindow.windowHandle
        is ComposeDialog -> parentWindow.windowHandle
        else -> throw IllegalArgumentException("parentWindow expected to be either ComposeWindow or ComposeDialog")
    }

    fun chooseDirectory(initialSelection: String): String {
        when (OS.type) {
            OS.Type.Linux -> {
                try {
                    // This changes the look and feel for the whole process. A failure is only
                    // logged at debug level, and the chooser then opens in the current look.
                    UIManager.setLookAndFeel(
                        UIManager.getSystemLookAndFeelClassName(),
                    )
                }
                catch (ex: Throwable) {
                    Logger.debug(ex)
                }

                JFileChooser().let {
                    it.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                    it.currentDirectory = File(initialSelection)
                    // showOpenDialog blocks until the chooser closes. Any result other than
                    // approve falls through to the final return of initialSelection.
                    if (it.showOpenDialog(parentWindow) == JFileChooser.APPROVE_OPTION) {
                        return it.selectedFile.absolutePath
                    }
                }
            }
            OS.Type.Windows -> {
                val result = NativeInteropWin32.selectFolder(
                    WinDef.HWND(Pointer.createConstant(handle)), WString(initialSelection)
                )

                // The Windows branch returns whatever selectFolder produced, converted to text,
                // and never falls back to initialSelection.
                return result.toString()
            }
            OS.Type.Mac -> {
                val fileDialog = when (parentWindow) {
                    is ComposeWindow -> FileDialog(parentWindow as Frame)
                    is ComposeDialog -> FileDialog(parentWindow as Dialog)
                    else -> error("parentWindow expected to be either ComposeWindow or ComposeDialog")
                }
                // The initial selection is passed as the dialog's directory.
                fileDialog.directory = initialSelection
                val jbrFileDialog = JBRFileDialog.get(fileDialog)
                if (jbrFileDialog != null) {
                    (jbrFileDialog.hints) = jbrFileDialog.hints or 2
                }
                // The dialog is modal, so the lines below run only after it has closed.
                fileDialog.isVisible = true
                if (fileDialog.file != null) {
                    val file = File(fileDialog.directory, fileDialog.file)
                    // If the chosen entry is not a directory, its parent is returned. For example,
                    // picking /a/b.txt returns /a.
                    if (!file.isDirectory) return file.parentFile.absolutePath
                    return file.absolutePath
                }
            }
        }
        return initialSelection
    }
}
