/*
 * Shows a link, labelled with the available app version, that moves the navigator to the
 * what's-new screen when clicked.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.Link

/**
 * The link to what is new in the app update that is available.
 */
@Composable
fun WhatsNewInAppLink(updates: SelfUpdateViewState, modifier: Modifier = Modifier) {
    // The navigator is read here, during composition, because a CompositionLocal's current value
    // can't be read inside the non-composable click lambda.
    val navigator = LocalNavigator.current
    Link(
        LocalI18n.current.tr("What's new in {{version}}", "version" to updates.version),
        modifier = modifier,
        onClick = { navigator.navigate(Screen.WhatsNewInApp) },
    )
}
