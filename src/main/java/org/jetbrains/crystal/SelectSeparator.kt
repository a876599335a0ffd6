/*
 * One shared separator entry for select lists: disabled and read-only, with no tooltip, accessible
 * text or test tag, and content that draws nothing.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable

object SelectSeparator : ISelectItem<Nothing>, Separator {
    override val enabled: Boolean = false
    override val readOnly: Boolean = true
    override val unsafe: Boolean = false
    override val tooltip: Nothing? = null
    override val accessibleContent: Nothing? = null
    override val testTag: Nothing? = null
    override val content: @Composable (isHovered: Boolean) -> Unit = {}
}
