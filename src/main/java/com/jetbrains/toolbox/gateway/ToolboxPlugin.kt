/*
 * Shared read-only plugin properties; being sealed, implementations must sit in this package and
 * module.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.image.ImageData

sealed interface ToolboxPlugin {
    val xmlId: String

    val name: String

    val icon: ImageData

    val installed: Boolean

    val builtIn: Boolean
}
