package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.platform.OS
import okio.Path
import okio.Path.Companion.toPath

/**
 * Returns a presentable path string where the home folder is represented with `~` folder.
 *
 * On Windows the path is returned unchanged.
 */
fun getPresentablePath(
        path: Path,
        os: OS.Type = OS.type,
        home: Path = StandardPaths.home
    ) = if (os != OS.Type.Windows && home.contains(path)) {
        ("~".toPath() / path.relativeTo(home)).toString()
    } else path.toString()
