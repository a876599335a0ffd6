/*
 * A centred placeholder column for empty lists, in which each part that is null is left out.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

/**
 * What an empty list shows in its place, centred: an optional icon, a [title], a [description]
 * and a [body] with whatever the user can do about it.
 */
@Composable
fun NoContent(
    title: String? = null,
    modifier: Modifier = Modifier,
    description: String? = null,
    textModifier: Modifier = Modifier,
    iconContent: (@Composable () -> Unit)? = null,
    body: (@Composable () -> Unit)? = null,
) {
    // Fills the available space inside a 2-unit padding. spacedBy with CenterVertically centres
    // the group vertically and puts 1 unit between the children actually present.
    Column(
        modifier = modifier.fillMaxSize().padding(2.unit),
        verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        iconContent?.invoke()
        // The title and the description share textModifier, and both are centred.
        if (title != null) Text(title, textModifier, style = MaterialTheme.typography.h6, textAlign = TextAlign.Center)
        if (description != null) SecondaryText(description, textModifier, textAlign = TextAlign.Center)
        body?.invoke()
    }
}
