/*
 * Resolves the tool install directory from settings, expanding a leading ~ to the home path.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.settings.SelfSettings
import okio.Path
import okio.Path.Companion.toPath

fun SelfSettings.getApplicationInstallPath(): Path {
    val location = installDirectoryForTools
    // Null or empty uses the default; "~/Apps" becomes home plus "/Apps".
    return if (location.isNullOrEmpty()) {
        StandardPaths.userInstallPath
    } else {
        (if (location.startsWith("~")) {
            "${StandardPaths.home}${location.substring(1)}"
        } else {
            location
        }).toPath()
    }
}
