package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Island

@Composable
fun IslandViewBodyLayout(content: @Composable () -> Unit, footer: @Composable () -> Unit) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The weight gives this box only the height left after the footer is measured, so the
        // content shrinks or scrolls rather than pushing the footer out.
        Box(
            modifier = Modifier.animateContentSize()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) { content() }
        footer()
    }
}

@Composable
fun IslandViewBody(modifier: Modifier, content: @Composable () -> Unit, footer: @Composable () -> Unit) {
    // Empty PaddingValues sets zero padding, so all spacing comes from the body layout.
    Island(
        modifier = modifier,
        paddingValues = PaddingValues(),
        content = { IslandViewBodyLayout(content, footer) }
    )
}

@Composable
fun ViewBody(paddingValues: PaddingValues, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Padding is chained after the caller's modifier, so it sits inside any background or size the
    // caller sets.
    Column(modifier = modifier
        .padding(paddingValues),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start, content = content)
}
