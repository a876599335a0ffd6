/*
 * Exposes the directory path where the client is installed.
 */
package com.jetbrains.toolbox.jbclient

import okio.Path

interface ClientInstallPathProvider {
    val installDirectoryPath: Path
}
