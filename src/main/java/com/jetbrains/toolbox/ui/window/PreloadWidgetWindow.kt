/*
 * Composes the widget's content once inside a preloading window and then closes that window. The
 * content is wrapped in providers for the given saveable state registry and navigator, so its
 * saveable state and navigation go to those objects rather than to whatever the surrounding
 * composition supplies.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

/**
 * Closes [descriptor] after the first composition of [PreloadWidgetContent]
 * */
internal class PreloadWidgetWindow(
    private val localRegistry: SaveableStateRegistry,
    private val localNavigator: Navigator,
    private val widget: TrayWidget
) {
    @Composable
    operator fun invoke(descriptor: WindowDescriptor) {
        CompositionLocalProvider(
            LocalSaveableStateRegistry provides localRegistry,
            LocalNavigator provides localNavigator
        ) {
            PreloadWidgetContent(widget).invoke()
        }
        // Keyed on the descriptor, so the same closing lambda is kept across recompositions, and a
        // new one is made only if a different window is passed.
        val destroy = remember(descriptor) {
            {
                Logger.debug { "Preloading finished. Closing preloading window" }
                descriptor.close()
            }
        }
        // SideEffect runs after a composition has been applied, so the window is closed only once
        // the content above has actually been composed, never during composition.
        SideEffect(destroy)
    }
}
