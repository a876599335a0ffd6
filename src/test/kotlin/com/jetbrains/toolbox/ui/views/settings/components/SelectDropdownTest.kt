package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.image.impl.ImageResolver
import org.jetbrains.crystal.image.impl.LocalImageResolver
import kotlin.test.Test
import kotlin.test.assertEquals

class SelectDropdownTest {
    private fun ImageComposeScene.click(x: Float, y: Float) {
        sendPointerEvent(PointerEventType.Press, Offset(x, y))
        sendPointerEvent(PointerEventType.Release, Offset(x, y))
        render()
    }

    /**
     * The settings' pickers (language, region, theme, scale, proxy type ...) draw their value as a
     * link: a click on it opens the entries, whose menu lays them out, and a click on one hands it on.
     */
    @Test
    fun `a picker drawn as a link opens on a click and hands on the entry chosen`() {
        var chosen: String? = null
        val scene = ImageComposeScene(300, 300, Density(1f)) {
            CompositionLocalProvider(LocalImageResolver provides ImageResolver(ThemeData(false))) {
                SelectDropdown(listOf("Light", "Dark"), { it }, { chosen = it }) { Link("Light") }
            }
        }
        try {
            scene.render()
            scene.click(10f, 8f)
            // the second entry, below the anchor and the first
            scene.click(20f, 79f)
            assertEquals("Dark", chosen)
        } finally {
            scene.close()
        }
    }
}
