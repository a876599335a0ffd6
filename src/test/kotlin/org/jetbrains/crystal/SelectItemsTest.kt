/*
 * Builds a select list of three sections, the middle one empty, and checks the flat list
 * selectItems returns. Each non-empty section gets a title before its items and a separator
 * between sections, while the empty section adds no entry, so there are five entries in all.
 */
package org.jetbrains.crystal

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class SelectItemsTest {
    @Test
    fun `sections are separated, titled, and empty ones are left out`() {
        val items = selectItems {
            section("First") { item("a", 1) }
            section("Empty") {}
            section("Second") { item("b", 2) }
        }
        assertIs<SelectSectionTitle>(items[0])
        assertEquals(1, (items[1] as SelectItem<*>).value)
        assertIs<SelectSeparator>(items[2])
        assertIs<SelectSectionTitle>(items[3])
        assertEquals(2, (items[4] as SelectItem<*>).value)
        assertEquals(5, items.size)
    }
}
