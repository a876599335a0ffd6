package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.components.BackgroundColors
import com.jetbrains.toolbox.ui.components.gateway.AnimatedBorderStyle
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.window.CustomHeaderInfo

/**
 * A [CompositionLocal] for the [ThemeManager].
 * This is used to provide the theme manager throughout the composition.
 */
val LocalThemeManager = compositionLocalOf<ThemeManager> {
    // Reading this without a provider throws at first use, so a missing provider fails loudly
    // instead of falling back to a default.
    error("No ThemeManager provided")
}

/**
 * A [CompositionLocal] for the [I18n] object.
 * This is used to provide localized strings throughout the composition.
 */
val LocalI18n = compositionLocalOf<I18n> { Gettext.fallback }

/**
 * A [CompositionLocal] for the [SnackbarManager].
 * This is used to provide a way to show snackbars throughout the composition.
 */
val LocalSnackbarManager = compositionLocalOf<SnackbarManager> {
    error("No Snackbar Manager provided")
}

/**
 * A [CompositionLocal] for the [SnackbarHostState].
 * This is used to provide a way to manage the state of the snackbar host.
 */
val LocalSnackbarHostState = compositionLocalOf<SnackbarHostState> {
    error("No SnackbarHostState provided")
}

/**
 * There is no default helper. Any composable reading this must sit under a provider, or it throws.
 */
val LocalEntityRendererHelper = compositionLocalOf<EntityRendererHelper> {
    error("No EntityRendererHelper provided")
}

/**
 * A [CompositionLocal] to control whether background effects
 * should be rendered throughout the composition.
 */
val LocalUseBackgroundEffects = compositionLocalOf { true }

/**
 * A [CompositionLocal] to indicate if the current UI is in a "wide" mode.
 * This is typically used to adapt the layout for wider screens.
 */
val LocalIsWideMode = compositionLocalOf { false }

/**
 * A [CompositionLocal] for the [SettingsManager].
 * This is used to provide access to application settings throughout the composition.
 */
val LocalSettingsManager = compositionLocalOf<SettingsManager> {
    // Like the other manager locals, this has no fallback. Provide it near the root of the
    // composition.
    error("No Settings provided")
}

/**
 * A [CompositionLocal] for the [BackgroundColors].
 * This is used to provide the current background colors throughout the composition.
 */
val LocalBackgroundColors = compositionLocalOf { mutableStateOf(BackgroundColors.oldDefaults) }

/**
 * A [CompositionLocal] for the [CustomHeaderInfo].
 * This is used to provide custom header information throughout the composition.
 * When null, no custom header information is provided.
 */
val LocalCustomHeaderInfo = compositionLocalOf<CustomHeaderInfo?> { null }

/**
 * Defaults to the symmetrical style when no provider sets another one.
 */
val LocalAnimatedBorderStyle = compositionLocalOf { AnimatedBorderStyle.Symmetrical }
