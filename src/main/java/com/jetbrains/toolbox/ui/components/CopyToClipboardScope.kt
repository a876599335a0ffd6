/*
 * Declares a single method that implementations use to copy given text.
 */
package com.jetbrains.toolbox.ui.components

public interface CopyToClipboardScope {

    public fun copy(text: String)
}
