/*
 * A scan root and how many directory levels below it to search.
 */
package com.jetbrains.toolbox.tools.provider

import okio.Path

data class PathToScan(val path: Path, val levels: Int)
