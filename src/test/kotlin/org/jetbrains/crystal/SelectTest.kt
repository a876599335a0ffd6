/*
 * Composes a Select of items 1, 2 and 3 with value 2 in an offscreen scene and renders one frame.
 * Each item's content appends to a list, which is used to check that only item 2 was drawn.
 */
package org.jetbrains.crystal

import androidx.compose.material.Text
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.crystal.image.impl.ImageResolver
import org.jetbrains.crystal.image.impl.LocalImageResolver
import kotlin.test.Test
import kotlin.test.assertEquals

class SelectTest {
    @Test
    fun `the anchor shows the item of the current value`() {
        val shown = mutableListOf<Int>()
        val items = listOf(1, 2, 3).map { value ->
            SelectItem(value, accessibleContent = "$value") { _ -> shown += value; Text("$value") }
        }
        val scene = ImageComposeScene(300, 200, Density(1f)) {
            CompositionLocalProvider(LocalImageResolver provides ImageResolver(ThemeData(false))) {
                Select(items, value = 2, setValue = {})
            }
        }
        scene.render()
        scene.close()
        // distinct() allows item 2's content to run more than once, while any run for 1 or 3 makes
        // the test fail.
        assertEquals(listOf(2), shown.distinct())
    }
}
