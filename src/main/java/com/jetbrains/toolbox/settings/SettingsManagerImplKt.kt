package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.StandardPaths

/**
 * The standard user install path is stored as null, meaning the default.
 */
fun SelfSettings.withNewInstallDirectoryForTools(
    directory: String
): SelfSettings =
    copy(
        installDirectoryForTools = if(directory == StandardPaths.userInstallPath.toString()) null else directory
    )
