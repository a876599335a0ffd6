/*
 * Tests collapsibleSection through a Section harness. The harness composes it in a 200 by 200
 * scene with a StorageManager whose storage flow starts from a given map of expanded states, and
 * records the item keys it returns and the header's click handler. Rendering runs on a clock the
 * harness advances itself, so the expand and collapse animation only moves when settle is called.
 * A separate test checks the focus helpers on a plain list whose headers are not focusable.
 */
package com.jetbrains.toolbox.ui.components.list

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.test.Test
import kotlin.test.assertEquals

class CollapsibleSectionTest {
    private val storageKey = "Projects/Local"

    private class Section(stored: Map<String, Boolean>) {
        val storageManager = object : StorageManager {
            override val storage = MutableStateFlow(Storage(expandedListSections = stored))
        }
        /**
         * Rewritten on every recomposition with the keys collapsibleSection returns. Read after
         * settle, it is the list once the animation has finished.
         */
        var keys: List<String> = emptyList()
        /**
         * Captured from headerContent during composition, so calling it acts as a click on the
         * header.
         */
        var toggle: () -> Unit = {}
        private var time = 0L
        private val scene = ImageComposeScene(200, 200, Density(1f)) {
            CompositionLocalProvider(LocalStorageManager provides storageManager) {
                keys = collapsibleSection(
                    list = listOf("a", "b"),
                    storageKey = "Projects/Local",
                    onExpanded = {},
                    headerContent = { _, onClick -> toggle = onClick; ListItem("header", isFocusable = false, isHeader = true) {} },
                    itemContent = { ListItem(it) {} },
                ).map { it.key }
            }
        }

        /** Renders frames until the section's animation has run its course. */
        fun settle() {
            // Forty frames of 20 ms each move the clock 800 ms further per call. time is kept
            // across calls, so the clock never goes back.
            repeat(40) { time += 20_000_000L; scene.render(time) }
        }

        fun close() = scene.close()
    }

    @Test
    fun `a section opens as it was last left, and a click closes it and stores that`() {
        val closed = Section(mapOf(storageKey to false))
        closed.settle()
        assertEquals(listOf("header"), closed.keys)
        closed.close()

        val open = Section(emptyMap())
        open.settle()
        assertEquals(listOf("header", "a", "b"), open.keys)
        open.toggle()
        open.settle()
        assertEquals(listOf("header"), open.keys)
        assertEquals(false, open.storageManager.storage.value.expandedListSections[storageKey])
        open.close()
    }

    @Test
    fun `keyboard focus moves past the headers to the nearest item`() {
        val items = listOf(ListItem("favorites", isFocusable = false) {}, ListItem("p1") {}, ListItem("local", isFocusable = false) {}, ListItem("p2") {})
        // From index 1 (p1), the search skips the non-focusable "local" header at index 2 and
        // lands on p2 at index 3. Nothing before p1 is focusable, and nothing follows p2.
        assertEquals("p2", items.getNextFocusableItem(1)?.second?.key)
        assertEquals(null, items.getPreviousFocusableItem(1))
        assertEquals(null, items.getNextFocusableItem(3))
    }
}
