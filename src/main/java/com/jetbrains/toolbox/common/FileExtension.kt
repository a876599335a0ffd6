/*
 * Wraps an extension without its dot and adds, checks or strips the dot-prefixed suffix on names
 * and paths.
 */
package com.jetbrains.toolbox.common

import okio.Path

@JvmInline
value class FileExtension(private val value: String) {
    fun matches(path: Path): Boolean {
        return path.name.endsWith(".${value}")
    }

    fun removeFrom(name: String): String {
        return name.removeSuffix(".${value}")
    }

    fun appendTo(name: String): String {
        return "${name}.${value}"
    }
}
