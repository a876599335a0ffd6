/*
 * Pairs an installation's full path with the text shown for it.
 */
package com.jetbrains.toolbox.tools

import okio.Path

data class InstallLocation(val fullPath: Path, val displayPath: String)
