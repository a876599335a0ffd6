package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stored keys come from SerialName, not property names; missing keys take these defaults.
 */
@Serializable
data class ToolsSettings(
    @SerialName("update_all_automatically")
    val updateAllAutomatically: Boolean = false,
    @SerialName("create_file_associations")
    val createFileAssociations: Boolean = true,
    @SerialName("create_start_menu_shortcuts")
    val createStartMenuShortcuts: Boolean = true,
    // How many earlier builds of a tool are kept for rolling back; 0 keeps none.
    @SerialName("backup_limit")
    val backupLimit: Int = 1,
)
