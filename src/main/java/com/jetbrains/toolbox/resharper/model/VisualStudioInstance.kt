/*
 * Immutable record of an instance with a nullable id, display name, version, hive and executable
 * path.
 */
package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import okio.Path

data class VisualStudioInstance(
  val instanceId: String?,
  val displayName: String,
  val version: BuildNumber,
  val hive: String,
  val executablePath: Path
)
