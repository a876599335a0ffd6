package org.jetbrains.crystal.animations

import kotlin.test.Test
import kotlin.test.assertEquals
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

/** The frame an animated image in a tool's notes shows as the frame clock runs. */
class GifAnimationTest {
    private val ms = 1_000_000L

    /** A 1x1 GIF with one frame per delay, each delay in hundredths of a second (0: none given). */
    private fun gif(vararg delays: Int): Codec {
        val bytes = mutableListOf<Int>()
        bytes += "GIF89a".map { it.code } + listOf(1, 0, 1, 0, 0x80, 0, 0) + listOf(0, 0, 0, 255, 255, 255)
        for (delay in delays) {
            if (delay > 0) bytes += listOf(0x21, 0xF9, 4, 0, delay and 0xFF, delay shr 8, 0, 0)
            bytes += listOf(0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0) + listOf(2, 2, 0x44, 1, 0)
        }
        bytes += 0x3B
        return Codec.makeFromData(Data.makeFromBytes(ByteArray(bytes.size) { bytes[it].toByte() }))
    }

    @Test
    fun `each frame shows for its own delay and the loop starts over, while a still image stays on its frame`() {
        val animation = GifAnimation(gif(10, 20))
        for ((time, frame) in listOf(0L to 0, 50L to 0, 150L to 1, 290L to 1, 320L to 0, 450L to 1, 610L to 0)) {
            animation.update(time * ms)
            assertEquals(frame, animation.frame, "at $time ms")
        }
        val still = GifAnimation(gif(0))
        still.update(0)
        still.update(500 * ms)
        assertEquals(0, still.frame)
    }
}
