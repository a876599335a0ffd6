/*
 * Holds a display's optional bounds rectangle together with its insets.
 */
package com.jetbrains.toolbox.desktop

import java.awt.Insets
import java.awt.Rectangle

data class DisplaySize(val bounds: Rectangle?, val insets: Insets)
