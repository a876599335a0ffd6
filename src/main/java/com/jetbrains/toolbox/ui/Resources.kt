package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource

/**
 * Single point for resolving image resources.
 */
data object Resources {
    /**
     * Every call, including each recomposition, points this thread's context class loader at this
     * class's loader and leaves it set.
     */
    @Composable
    fun painterFor(resourcePath: String): Painter {
        // Resources are looked up via the context class loader, so point it at the loader of this class
        Thread.currentThread().contextClassLoader = javaClass.classLoader

        return painterResource(resourcePath)
    }
}
