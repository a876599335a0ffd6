/*
 * Shows the signed-in name with a menu holding a single Log out item; picking that item runs
 * logout.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Dropdown
import org.jetbrains.crystal.MenuItem

/**
 * The account a provider is signed in with; its menu signs out.
 */
@Composable
fun AccountDropdown(name: String, modifier: Modifier = Modifier, logout: () -> Unit) {
    val i18n = LocalI18n.current
    // onValueChange gets the chosen item, casts it to MenuItem and runs its onClick; any other
    // value is ignored.
    Dropdown(
        items = listOf(MenuItem(text = i18n.tr("Log out"), onClick = logout)),
        modifier = modifier,
        onValueChange = { (it as? MenuItem)?.onClick?.invoke() },
    ) {
        Text("$name ▾")
    }
}
