package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Reports the view's navigation title to the navigator whenever the title changes.
@Composable
internal fun ScreenTitleEffect(viewTitle: ViewTitle) {
    val navigator = LocalNavigator.current
    // Keyed on viewTitle, so recompositions with an equal title do not send the title to the
    // navigator again.
    LaunchedEffect(viewTitle) {
        navigator.currentScreenTitle = viewTitle.navigationTitle
    }
}

/**
 * Pass null as backLink to hide the back link.
 */
@Composable
fun ViewHeader(viewTitle: ViewTitle, backLink: (@Composable () -> Unit)? = {
    NavigateBackLink()
}) {
    val i18n = LocalI18n.current
    ScreenTitleEffect(viewTitle)

    val gateway = LocalGatewayIntegration.current
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ViewTopSpacer()
        VerticalZebra(1.unit, Modifier.background(Color.Transparent)) {
            // A null backLink drops the padded row entirely, so no empty spacing is left above the
            // title.
            backLink?.let {
                Row(
                    modifier = Modifier.padding(horizontal = 2.unit),
                    Arrangement.Start,
                    Alignment.Top
                ) {
                    backLink()
                }
            }
            // Text inside the header content defaults to the h2 style unless it sets its own
            // style, while the back link keeps the outer text style.
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h2) {
                HeaderZebraContent(viewTitle, i18n, gateway)
            }
        }
    }
}
