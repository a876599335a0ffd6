/*
 * Immutable record of an instance's id, display name, build version and install directory.
 */
package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import okio.Path

data class VisualStudio2017PlusInstance(
  val instanceId: String,
  val displayName: String,
  val version: BuildNumber,
  val installPath: Path
)
