/*
 * Contract for reading a plugin's version from its installed folder; null means undetermined.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.BuildNumber
import okio.Path

interface IntellijPluginVersionDetector {

    /**
     * Returns the plugin version
     */
    fun detectPluginVersion(path: Path): BuildNumber?
}
