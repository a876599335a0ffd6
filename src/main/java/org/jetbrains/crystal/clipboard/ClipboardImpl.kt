package org.jetbrains.crystal.clipboard

import java.awt.Toolkit

object ClipboardImpl {

    private val systemClipboard = Toolkit.getDefaultToolkit().systemClipboard
    /**
     * Null when the clipboard is empty or no flavor could be converted.
     */
    val content: ClipboardContent?
        get() = systemClipboard.getContents(null)?.toClipboardContent()

}
