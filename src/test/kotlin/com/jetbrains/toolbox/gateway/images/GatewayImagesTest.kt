package com.jetbrains.toolbox.gateway.images

import kotlin.test.Test
import kotlin.test.assertEquals
import org.jetbrains.crystal.image.impl.SpiImageProvider

/**
 * The main window's remote-development icons (the main menu anchor, the search button, ...) are
 * found through the registered image providers, in both themes.
 */
class GatewayImagesTest {
    @Test
    fun `every remote-development image key has an image`() {
        val provider = SpiImageProvider()
        val missing = GatewayImageKeys.allKeys().filter { key ->
            provider.resolveImage(key, isDark = false) == null || provider.resolveImage(key, isDark = true) == null
        }
        assertEquals(emptyList(), missing)
    }
}
