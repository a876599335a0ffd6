/*
 * Renders a link for testing the What's new screen; clicking it asks the given navigator to open
 * Screen.TestWhatsNew.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Link

@Composable
private fun InternalSectionWhatsNewLink(navigator: Navigator) {
    Link("Test What's new…", onClick = { navigator.navigate(Screen.TestWhatsNew) })
}
