package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.resharper.hive.HiveStorage
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension

class ReSharperSettingsStorage : ActiveBuildStorage, HiveStorage {
    override suspend fun getActiveBuild(extension: ReSharperToolExtension) =
        extension.activeBuild

    override suspend fun getStoredHive(extension: ReSharperToolExtension) =
        extension.hive

    override suspend fun setActiveBuild(extension: ReSharperToolExtension, activeBuild: BuildNumber) {
        extension.activeBuild = activeBuild
    }

    /**
     * Overwrites any previously stored hive.
     */
    override suspend fun storeHive(extension: ReSharperToolExtension, hive: String) {
        extension.hive = hive
    }
}
