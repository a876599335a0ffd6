package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n

/**
 * The main window tab's title in the current language.
 */
@Composable
fun Tab.getTitle(): String {
    val i18n = LocalI18n.current
    return when (this) {
        Tab.Tools -> i18n.tr("Tools")
        Tab.Projects -> i18n.tr("Projects")
        Tab.Services -> i18n.tr("Services")
    }
}
