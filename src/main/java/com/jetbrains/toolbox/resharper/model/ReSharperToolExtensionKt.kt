@file:JvmName("ReSharperToolExtensionKt")

package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.tools.model.InstalledTool

/**
 * Null when no such extension is attached. If there are duplicates, only the first counts.
 */
val InstalledTool.reSharperExtension: ReSharperToolExtension?
  get() = extensions.asSequence().filterIsInstance<ReSharperToolExtension>().firstOrNull()
