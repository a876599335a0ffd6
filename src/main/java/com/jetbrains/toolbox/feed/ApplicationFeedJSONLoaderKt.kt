@file:JvmName("ApplicationFeedJSONLoaderKt")

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.common.platform.OS

/**
 * Accepts only the running platform's OS name; on any other platform every name passes.
 */
fun acceptOS(os: String): Boolean {
    if (OS.isWindows) {
        if (os != RemoteOs.Windows.serialName) return false
    }
    if (OS.isLinux) {
        if (os != RemoteOs.Linux.serialName) return false
    }
    if (OS.isMac) {
        if (os != RemoteOs.MacOs.serialName) return false
    }

    return true
}
