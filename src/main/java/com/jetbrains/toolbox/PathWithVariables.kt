package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.PathWithVariables
import okio.Path

/**
 * The path with its variables expanded, or null when that can't be done.
 */
fun PathWithVariables.getExpanded(): Path? = expanded
