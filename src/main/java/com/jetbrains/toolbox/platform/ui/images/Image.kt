/*
 * Sealed marker type, so every Image implementation must be declared in this module and package.
 */
package com.jetbrains.toolbox.platform.ui.images

sealed interface Image
