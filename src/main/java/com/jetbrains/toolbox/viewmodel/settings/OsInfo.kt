/*
 * Pairs the operating-system type with a name fit for display.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.common.platform.OS

data class OsInfo(
    val type: OS.Type,
    val presentableName: String
)
