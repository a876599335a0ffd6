package com.jetbrains.toolbox

/**
 * Which kind of process is logging: each flavor writes its own log files.
 */
enum class AppFlavor {
    MainInstance,
    SecondaryInstance,
    Frontend,
}
