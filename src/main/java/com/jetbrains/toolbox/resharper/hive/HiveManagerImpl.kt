package com.jetbrains.toolbox.resharper.hive

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.resharper.InstalledReSharperToolsProvider
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import org.tinylog.kotlin.Logger

internal class HiveManagerImpl(
    private val hiveStorage: HiveStorage,
    private val installedReSharperToolsProvider: InstalledReSharperToolsProvider
) : HiveManager {
    override suspend fun getOrUpdateHive(tool: ReSharperTool): String {
        val hiveName = hiveStorage.getStoredHive(tool.extension)
        if (hiveName != null)
            return hiveName

        val newHiveName = pickNewHiveName(tool.applicationType)
        Logger.info("Generated new unused hive name '$newHiveName'")
        // Storing the name makes later calls for this extension return it unchanged, and it then
        // counts as taken for other tools of this type.
        hiveStorage.storeHive(tool.extension, newHiveName)
        return newHiveName
    }

    private suspend fun pickNewHiveName(applicationType: ApplicationType): String {
        val existingHives = getExistingHives(applicationType)

        // Start with an empty hive, then ReSharper0, then ReSharper1, etc.
        return (sequenceOf("") + generateSequence(0) { it + 1 }.map { "ReSharper$it" })
            .first { !existingHives.contains(it) }
    }

    /**
     * Installed tools without a stored hive are skipped, so they reserve no name.
     */
    private suspend fun getExistingHives(applicationType: ApplicationType): Set<String> {
        val existingHives = mutableSetOf<String>()
        installedReSharperToolsProvider.getInstalledTools()
            // Only tools of the identical application type are considered
            .filter { it.applicationType == applicationType }
            .forEach { tool ->
                hiveStorage.getStoredHive(tool.extension)?.let { hive ->
                    existingHives.add(hive)
                }
            }

        return existingHives
    }
}
