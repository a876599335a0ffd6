package com.jetbrains.toolbox

/** A point on the screen, in pixels. */
data class Point(val x: Int, val y: Int) {
    companion object {
        val zero = Point(0, 0)
    }
}

/** A size on the screen, in pixels. */
data class Size(val width: Int, val height: Int)

/** A rectangle on the screen, in pixels; [right] and [bottom] lie just outside it. */
data class Rect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    constructor(origin: Point, size: Size) : this(origin.x, origin.y, origin.x + size.width, origin.y + size.height)

    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
