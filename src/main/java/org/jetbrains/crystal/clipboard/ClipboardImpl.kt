package org.jetbrains.crystal.clipboard

import java.awt.Toolkit

object ClipboardImpl {

    private val systemClipboard = Toolkit.getDefaultToolkit().systemClipboard
    fun getContent(): ClipboardContent? {
        // Null when the clipboard is empty or no flavor could be converted.
        return systemClipboard.getContents(null)?.toClipboardContent()
    }

}
