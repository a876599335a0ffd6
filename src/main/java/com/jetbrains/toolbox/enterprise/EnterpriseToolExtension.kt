@file:JvmName("EnterpriseToolExtensionKt")

package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Extension class to provide enterprise-related information for tools
 *
 * @property notification Enterprise notification for this tool, if any
 */
@Serializable
@SerialName("enterprise")
data class EnterpriseToolExtension(
  val notification: ToolNotification?,
) : ToolExtension

/**
 * Retrieves the [EnterpriseToolExtension] from this [InstalledTool], if present
 */
val InstalledTool.enterpriseExtension: EnterpriseToolExtension?
  get() = extensions.asSequence().filterIsInstance<EnterpriseToolExtension>().firstOrNull()
