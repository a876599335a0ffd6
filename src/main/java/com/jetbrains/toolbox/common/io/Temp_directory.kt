/*
 * Picks an unused path under tempRoot named prefix, a dash and a random Long, redrawing on
 * collision; createTempDirectory then creates it.
 */
package com.jetbrains.toolbox.common.io

import kotlin.random.Random
import okio.FileSystem
import okio.Path

fun FileSystem.createTempDirectory(tempRoot: Path, prefix: String): Path {
    var baseName = getTempDirectory(tempRoot, prefix)
    createDirectories(baseName)
    return baseName
}

fun FileSystem.getTempDirectory(tempRoot: Path, prefix: String): Path {
    var baseName: Path
    do {
        baseName = tempRoot.resolve(prefix + "-" + Random.nextLong())
    } while (exists(baseName))
    return baseName
}
