/*
 * Declares what a tab supplies: a label drawn in a given small text style, an optional badge and
 * tooltip, and body content with padding and flags.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

interface TabSwitchItem {

    val tabContent: @Composable (labelSmall: TextStyle) -> Unit
    val modifier: Modifier

    val badge: String?
    val tooltip: (@Composable () -> Unit)?

    val scrollable: Boolean
    val enabled: Boolean
    val contentPadding: PaddingValues
    val content: @Composable () -> Unit

}
