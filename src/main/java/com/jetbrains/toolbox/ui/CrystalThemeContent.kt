package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.theme.CrystalTheme

/**
 * The app's content in the UI library's light or dark theme.
 */
@Composable
fun crystalThemeContent(isDark: Boolean, content: @Composable () -> Unit) = CrystalTheme(isDark, content)
