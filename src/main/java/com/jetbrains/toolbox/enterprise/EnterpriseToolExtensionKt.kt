@file:JvmName("EnterpriseToolExtensionKt")

package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.tools.model.InstalledTool

/**
 * Retrieves the [EnterpriseToolExtension] from this [InstalledTool], if present
 */
val InstalledTool.enterpriseExtension: EnterpriseToolExtension?
  get() = extensions.asSequence().filterIsInstance<EnterpriseToolExtension>().firstOrNull()
