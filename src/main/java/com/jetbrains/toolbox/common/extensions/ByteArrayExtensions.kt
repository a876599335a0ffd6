/*
 * Renders bytes as two hex digits each, optionally joined by a separator and in upper case; a null
 * array gives an empty string.
 */
package com.jetbrains.toolbox.common.extensions

import java.util.HexFormat

fun ByteArray?.toHex(separator: String = "", uppercase: Boolean = false): String {
    if (this == null) return ""

    val hexFormat = when {
        uppercase -> HexFormat.of().withUpperCase().withDelimiter(separator)
        separator == "" -> HexFormat.of()
        else -> HexFormat.ofDelimiter(separator)
    }
    return hexFormat.formatHex(this)
}
