@file:JvmName("IntelliJToolExtensionKt")

package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.EphemeralTool

/**
 * Returns the first IntelliJToolExtension in the list, or null when the tool carries none.
 */
val EphemeralTool.intellijExtension: IntelliJToolExtension?
    get() = (extensions.firstOrNull { it is IntelliJToolExtension } as? IntelliJToolExtension)
