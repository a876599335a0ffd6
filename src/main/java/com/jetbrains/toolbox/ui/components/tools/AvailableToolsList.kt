/*
 * Singleton marker that implements HighlightTarget and declares no members of its own.
 */
package com.jetbrains.toolbox.ui.components.tools

import org.jetbrains.crystal.animations.HighlightTarget

object AvailableToolsList : HighlightTarget
