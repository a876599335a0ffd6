/*
 * Holds a single flag telling whether an available installation is unmanaged.
 */
package com.jetbrains.toolbox.ui.components.tools

data class AvailableToolInstallation(val isUnmanaged: Boolean)
