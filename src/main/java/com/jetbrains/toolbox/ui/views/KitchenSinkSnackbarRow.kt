/*
 * Lets a user type snackbar text and try snackbar examples; the state lives here and
 * SnackbarZebraContent receives it with setter callbacks, the snackbar manager and a coroutine
 * scope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.ui.LocalSnackbarManager

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Widget under test:
 * [Snackbar]
 *
 * Row which represents snackbar examples
 */
@Composable
fun RowScope.KitchenSinkSnackbarRow() {
    // Read from the nearest LocalSnackbarManager provider in the composition.
    val manager = LocalSnackbarManager.current
    val defaultSnackbarText = "Snackbar text"
    // This scope is tied to the row's lifetime, so coroutines launched in it are cancelled when
    // the row leaves the composition.
    val scope = rememberCoroutineScope()
    // remember keeps these three values across recompositions; the text starts empty and no
    // SnackbarInfo is set at first.
    var onlyText by remember { mutableStateOf(false) }
    var snackbarText by remember { mutableStateOf(TextFieldValue("")) }
    var snackbarInfo by remember { mutableStateOf<SnackbarInfo?>(null) }
    VerticalZebra(
        spacing = 1.unit,
    ) {
        Input(value = snackbarText,
            onValueChange = { snackbarText = it },
            placeholder = defaultSnackbarText)
        HorizontalZebra(
            spacing = 1.unit,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Values go down and changes come back through the lambdas, so the child never writes
            // this state directly.
            SnackbarZebraContent(
                coroutineScope = scope,
                manager = manager,
                snackbarText = snackbarText,
                defaultSnackbarText = defaultSnackbarText,
                onlyText = onlyText,
                onOnlyTextChange = { onlyText = it },
                snackbarInfo = snackbarInfo,
                onSnackbarInfoChange = { snackbarInfo = it }
            )
        }
    }
}
