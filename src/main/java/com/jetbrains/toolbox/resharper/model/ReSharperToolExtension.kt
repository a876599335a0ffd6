@file:JvmName("ReSharperToolExtensionKt")

package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("resharper")
@Serializable
data class ReSharperToolExtension(
  var hive: String? = null,
  var activeBuild: BuildNumber? = null,
  val firstInstallArgs: List<String>,
  val subsequentInstallArgs: List<String>,
  val uninstallArgs: List<String>,
  val wizardArgs: List<String>
) : ToolExtension

/**
 * Null when no such extension is attached. If there are duplicates, only the first counts.
 */
val InstalledTool.reSharperExtension: ReSharperToolExtension?
  get() = extensions.asSequence().filterIsInstance<ReSharperToolExtension>().firstOrNull()
