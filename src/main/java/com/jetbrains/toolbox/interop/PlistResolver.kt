/*
 * Finds an app bundle's executable from its directory, or returns null when it cannot be resolved.
 */
package com.jetbrains.toolbox.interop

import okio.Path

internal interface PlistResolver {
    fun resolveExecutablePath(appDirectory: Path): Path?
}
