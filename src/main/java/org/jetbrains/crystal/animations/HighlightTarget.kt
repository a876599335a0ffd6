package org.jetbrains.crystal.animations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf

/**
 * An element of a screen that another screen can ask to highlight, such as a settings field.
 */
interface HighlightTarget

/**
 * The element to highlight below; the highlighted element clears it once shown.
 */
val LocalHighlightedElement = compositionLocalOf<MutableState<HighlightTarget?>> { mutableStateOf(null) }
