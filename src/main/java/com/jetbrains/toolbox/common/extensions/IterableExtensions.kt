/*
 * Moves one element within a copied list by adjacent swaps, so the elements in between each shift
 * one place.
 */
package com.jetbrains.toolbox.common.extensions

/**
 * Creates a new list with the element at [fromIndex] moved to [toIndex].
 */
fun <T> Iterable<T>.move(fromIndex: Int, toIndex: Int): List<T> {
    val mutableList = this.toMutableList()

    when {
        // Bubbles the element rightwards; for example [a,b,c,d] moved from 0 to 2 gives [b,c,a,d].
        toIndex > fromIndex -> {
            for (i in fromIndex until toIndex) {
                val tmp = mutableList[i + 1]
                mutableList[i + 1] = mutableList[i]
                mutableList[i] = tmp
            }
        }
        // Bubbles leftwards; both indices must lie within the list, or the swaps throw
        // IndexOutOfBoundsException.
        toIndex < fromIndex -> {
            for (i in fromIndex downTo toIndex + 1) {
                val tmp = mutableList[i - 1]
                mutableList[i - 1] = mutableList[i]
                mutableList[i] = tmp
            }
        }
        else -> return mutableList
    }

    return mutableList
}
