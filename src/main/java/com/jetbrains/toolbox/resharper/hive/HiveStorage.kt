package com.jetbrains.toolbox.resharper.hive

import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension

/**
 * Interface for persisting and reading ReSharper tool extension hives
 */
interface HiveStorage {
    /**
     * Null means no hive is stored yet for this extension.
     */
    suspend fun getStoredHive(extension: ReSharperToolExtension): String?
    suspend fun storeHive(extension: ReSharperToolExtension, hive: String)
}
