package com.jetbrains.toolbox.resharper.hive

import com.jetbrains.toolbox.resharper.model.ReSharperTool

/**
 * Manages and coordinates the generation of unique hive names for ReSharper tool extensions
 *
 * The hive name is either empty or "ReSharper" suffixed with a number
 */
interface HiveManager {
    /**
     * Gets the hive name from the store if one is present. If not, picks a name that no other installed tool of the
     * same application type uses, stores it and returns it
     */
    suspend fun getOrUpdateHive(tool: ReSharperTool): String
}
