/*
 * Stacks a ViewSeparator above a Row holding the caller's content, both aligned to the top-start.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun FooterColumnContent(
    delimeterPaddings: PaddingValues,
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Drawn before the Row so it sits above the content; its spacing comes entirely from
        // delimeterPaddings.
        ViewSeparator(delimeterPaddings)

        // The caller's modifier applies to this Row only, so it never affects the separator.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            content()
        }
    }
}
