package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import org.jetbrains.crystal.Loader

/**
 * The page shown under its title while the page's view model is still being built.
 */
@Composable
fun LoadingContentsView(title: LocalizableString) {
    View(viewTitle = ViewTitle(title)) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Loader()
        }
    }
}
