/*
 * Represents an -Xmx heap size, held as its text without the prefix. On first use of bytes, the
 * text is parsed into a byte count using binary k, m and g suffixes; a bare number counts as
 * bytes.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import kotlin.text.Regex
import kotlin.text.RegexOption

class XmxOptionImpl(override val value: String) : VmOption.Xmx {
    override val bytes: Long by lazy {
        regex.matchEntire(value)!!.let {
            val multiplier = when (it.groups[2]!!.value.lowercase()) {
                "k" -> 1024
                "m" -> 1024 * 1024
                "g" -> 1024 * 1024 * 1024
                else -> 1
            }
            it.groups[1]!!.value.toLong() * multiplier
        }
    }

    override fun toString(): String = "-Xmx$value"

    override fun compareTo(other: VmOption.Xmx): Int {
        return bytes.compareTo(other.bytes)
    }

    override fun inMegaBytes(): Int {
        // Integer division truncates: 1536k gives 1, and 512k gives 0.
        return (bytes / (1024 * 1024)).toInt()
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    /**
     * Equality and hash use the raw text, so 1g and 1024m are unequal even though compareTo
     * returns 0 for them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is XmxOptionImpl) return false

        if (value != other.value) return false

        return true
    }

    companion object {
        private val regex = Regex("^(\\d+)(k|m|g|)$", RegexOption.IGNORE_CASE)
        fun isValidXmx(value: String): Boolean = regex.matchEntire(value.removePrefix("-Xmx")) != null
    }
}
