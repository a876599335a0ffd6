/*
 * Reports whether a channel's installation directory and its parent are both writable.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.io.isWritable
import okio.FileSystem

fun Channel.canOverwriteInstallationDirectory(fileSystem: FileSystem): Boolean {
    // A directory with no parent yields false.
    val parent = this.installationDirectory.parent ?: return false
    return fileSystem.isWritable(parent) && fileSystem.isWritable(this.installationDirectory)
}
