/*
 * Describes a tab switch entry labelled by a plain title string, with the same options and
 * defaults as the generic item.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

internal data class TabSwitchItemTitleImpl(
    val title: String,
    override val modifier: Modifier = Modifier,
    override val badge: String? = null,
    override val tooltip: (@Composable () -> Unit)? = null,
    override val scrollable: Boolean = true,
    override val enabled: Boolean = true,
    override val contentPadding: PaddingValues = defaultTabSwitchContentPadding,
    override val content: @Composable () -> Unit,
) : TabSwitchItem {
    /**
     * Each read builds a new lambda that renders the title as Text; data class equality ignores
     * this property because it is not a constructor parameter.
     */
    override val tabContent: @Composable (TextStyle) -> Unit
        get() = { style -> Text(text = title, style = style) }
}
