package com.jetbrains.toolbox.extension

/**
 * Names of the strategies that write each browser's manifest file.
 */
object CreateFile {
    const val Chrome = "create-file-chrome"
    const val Firefox = "create-file-firefox"
}
