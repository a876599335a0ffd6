package com.jetbrains.toolbox.api.core.os

import java.net.URL
import java.nio.file.Path

/**
 * Support for interacting with the local OS
 */
interface LocalDesktopManager {
    /**
     * Use OS default capabilities to open passed path
     */
    fun openPath(path: Path)

    /**
     * Use OS default capabilities to open passed url
     */
    fun openUrl(url: URL)
}
