/*
 * Tests combineStates, which builds a StateFlow from other StateFlows. Its value is computed from
 * the sources' current values without any collector running, and collectors receive only distinct
 * results. The two-argument, list, receiver and nine-argument forms are each checked, including
 * the order in which the flows reach the transform.
 */
package com.jetbrains.toolbox.common.coroutines.flow

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class CombineStatesTest {
    @Test
    fun `value follows the sources at once and collectors see each distinct change`() = runTest {
        val a = MutableStateFlow(1)
        val b = MutableStateFlow("x")
        // The transform gets the values in argument order, (1, "x"), and renders them as "x1".
        val combined = combineStates(a, b) { n, s -> "$s$n" }
        assertEquals("x1", combined.value)
        a.value = 2
        assertEquals("x2", combined.value)

        val seen = mutableListOf<String>()
        val job = launch { combined.take(3).toList(seen) }
        // runCurrent runs the launched collector so that it takes the current "x2" as its first
        // element before b changes.
        runCurrent()
        b.value = "y"
        runCurrent()
        a.value = 2 // no change, nothing new
        runCurrent()
        b.value = "z"
        // join returns once take(3) has three elements; a duplicate emission for the unchanged a
        // would have ended the list before "z2".
        job.join()
        assertEquals(listOf("x2", "y2", "z2"), seen)
    }

    @Test
    fun `list and receiver forms keep the order of their flows`() = runTest {
        val flows = listOf(MutableStateFlow(1), MutableStateFlow(2), MutableStateFlow(3))
        val sum = flows.combineStates { values -> values.joinToString("+") }
        assertEquals("1+2+3", sum.value)
        flows[1].value = 5
        // first() reads by collecting, rather than through value, and must see the update to the
        // middle flow.
        assertEquals("1+5+3", sum.first())

        // The receiver is the first argument, so 1 - 3 = -2.
        val withReceiver = flows[0].combineStates(flows[2]) { first, last -> first - last }
        assertEquals(-2, withReceiver.value)
    }

    @Test
    fun `nine flows reach the transform in parameter order`() {
        val f = (1..9).map { MutableStateFlow(it) }
        // The transform's parameters skip the name f because f already names the list.
        val combined = combineStates(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]) { a, b, c, d, e, g, h, i, j ->
            listOf(a, b, c, d, e, g, h, i, j).joinToString("")
        }
        assertEquals("123456789", combined.value)
    }
}
