package com.jetbrains.toolbox.common.io

import okio.Path

/**
 * Text after the last dot: "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc".
 */
val Path.extensionWithoutDot: String?
    get() {
        val name = name
        val lastDotIdx = name.lastIndexOf('.')
        return if (lastDotIdx == -1) {
            null
        } else {
            name.substring(lastDotIdx + 1)
        }
    }

val Path.nameWithoutExtension: String
    get() {
        val name = name
        val lastDotIdx = name.lastIndexOf('.')
        // The check "<= 0" keeps a leading-dot name such as ".bashrc" whole, so
        // nameWithoutExtension returns ".bashrc".
        return if (lastDotIdx <= 0) {
            name
        } else {
            name.substring(0, lastDotIdx)
        }
    }


/**
 * Checks if the [other] path is `this` [Path] or lies under it.
 *
 * Walks up the [Path.parent] chain of [other] until a match is found.
 */
fun Path.contains(other: Path): Boolean {
    var parent: Path? = other
    while (parent != null) {
        if (this == parent) return true
        parent = parent.parent
    }
    return false
}
