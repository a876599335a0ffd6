package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.image.ImageId
import okio.Path

/**
 * A child tool with its title, optional icon, executable and launch arguments.
 */
data class ChildTool(
  val title: String,
  val icon: ImageId?,
  val executable: Path,
  val arguments: List<String>
)
