package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit

/**
 * Covers the window while a blocking action runs (a self-update being applied, a sign-in being
 * finished); the message says what is going on. There is no way back: the action's end navigates
 * away.
 */
@Composable
fun ModalAction(message: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(2.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Loader()
        Text(message, textAlign = TextAlign.Center)
    }
}
