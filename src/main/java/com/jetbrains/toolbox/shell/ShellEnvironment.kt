/*
 * Gives read access to shell environment variables, the search path and executable lookup.
 */
package com.jetbrains.toolbox.shell

import okio.Path

public interface ShellEnvironment {
    public operator fun get(key: String): String?
    public val path: List<Path>
    public fun findExecutable(fileName: String): Path?
}
