/*
 * Supplies the path of the 7-Zip executable that the Windows extractors launch.
 */
package com.jetbrains.toolbox.packageextractor

import okio.Path

interface SevenZipLocator {
    val executablePath: Path
}
