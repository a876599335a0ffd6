package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.fus.FusEnums

/**
 * The tool that the uninstall dialog asks about: its channel and the name the dialog shows.
 */
data class NewToolUninstallInfo(
    val channelId: String,
    val toolName: String,
    val eventGenerator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE,
)
