/*
 * Groups a Path with its start and end points and start tangent. Only the path is publicly
 * readable.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

data class SnakePathData (val path: Path,
                          private val startPoint: Offset,
                          private val endPoint: Offset,
                          private val startTangent: Offset,
)
