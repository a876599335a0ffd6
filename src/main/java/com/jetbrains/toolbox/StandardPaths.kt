package com.jetbrains.toolbox

/**
 * Snapshot builds use a different directory name than release builds.
 */
object StandardPaths : StandardPathsBase(if (Build.isSNAPSHOT) "Toolbox-Dev" else "Toolbox")
