package com.jetbrains.toolbox

/**
 * An interface providing an absolute executable path.
 */
interface ExecutablePathProvider {
    /**
     * An absolute path to the executable.
     */
    val absolutePath: String
}
