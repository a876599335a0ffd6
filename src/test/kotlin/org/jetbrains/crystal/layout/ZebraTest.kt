/*
 * Lays out three 20dp boxes in a horizontal or vertical zebra spaced 10dp at density 1. It then
 * checks each box's offset and the container's length along that axis.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals

class ZebraTest {
    private fun positions(vertical: Boolean): Pair<List<Float>, Int> {
        val found = mutableMapOf<Int, Float>()
        var total = 0
        val scene = ImageComposeScene(400, 400, Density(1f)) {
            val content = @androidx.compose.runtime.Composable {
                for (i in 0 until 3) {
                    Box(Modifier.size(20.dp).onGloballyPositioned { found[i] = if (vertical) it.positionInParent().y else it.positionInParent().x })
                }
            }
            // This modifier is attached to the zebra itself, so total is the zebra's width or
            // height in pixels.
            val measure = Modifier.onGloballyPositioned { total = if (vertical) it.size.height else it.size.width }
            if (vertical) VerticalZebra(10.dp, measure) { content() } else HorizontalZebra(10.dp, measure) { content() }
        }
        scene.render()
        scene.close()
        // getValue throws for a box that was never positioned, which fails the test.
        return (0 until 3).map { found.getValue(it) } to total
    }

    @Test
    fun `children stand the spacing apart, with no spacing at the ends`() {
        // Offsets step by 20 + 10, giving 0, 30 and 60, and the length is 3 × 20 + 2 × 10 = 80,
        // with no spacing at either end.
        assertEquals(listOf(0f, 30f, 60f) to 80, positions(vertical = false))
        assertEquals(listOf(0f, 30f, 60f) to 80, positions(vertical = true))
    }
}
