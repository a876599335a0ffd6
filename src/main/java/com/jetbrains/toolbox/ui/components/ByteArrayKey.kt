package com.jetbrains.toolbox.ui.components

/**
 * A wrapper class around a byte array that provides proper equality and hash code implementations.
 * This allows byte arrays to be used as keys in Maps, Sets, and other collections.
 */
internal class ByteArrayKey(
    val bytes: ByteArray
) {
    /**
     * Equal by content, so separate arrays with the same bytes are one key. The array is stored as
     * passed, so changing it after use as a key changes its hash and loses the entry.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ByteArrayKey) return false
        return bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int {
        return bytes.contentHashCode()
    }

    /**
     * Prints the bytes, for example "[1, 2, 3]".
     */
    override fun toString(): String {
        return bytes.contentToString()
    }
}
