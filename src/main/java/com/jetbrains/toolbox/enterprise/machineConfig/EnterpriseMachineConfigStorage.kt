/*
 * Keeps the enterprise machine config in two files: an admin one that is only read and a user one
 * that is read, written and removed. Reads return null on any problem and log a warning, so
 * callers never see read exceptions. Saving writes to a uniquely named temporary file first and
 * then moves it over the user path. Save and remove log failures instead of throwing.
 */
package com.jetbrains.toolbox.enterprise.machineConfig

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.io.isReadable
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.platform.OS
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import java.util.UUID

class EnterpriseMachineConfigStorage(val adminConfigPath: Path,
                                     val userConfigPath: Path,
                                     private val fileSystem: FileSystem) {

    fun readAdminConfig(): TbeMachineConfig? {
        // The debug override returns before the admin file is read at all. The anonymous object
        // overrides only tbeServerUrl, and every other member keeps the interface default.
        if (Build.isSNAPSHOT) {
            val debugHost = System.getenv("TBE_DEBUG_HOST")?.nullIfBlank
            if (debugHost != null) {
                Logger.error("Using TBE DEBUG MODE")
                // Snapshot builds can point to a TBE server given by TBE_DEBUG_HOST
                return object : TbeMachineConfig {
                    override val tbeServerUrl: String = debugHost
                }
            }
        }
        val adminConfig = readConfig(adminConfigPath)
        // A writable admin file is only reported, and the config is still returned.
        if (adminConfig != null && fileSystem.isWritable(adminConfigPath)) {
            Logger.warn("The admin enterprise config at $adminConfigPath is user-writable")
        }
        return adminConfig
    }

    fun readUserConfig(): TbeMachineConfig? = readConfig(userConfigPath)

    fun saveUserConfig(config: TbeMachineConfig) {
        try {
            // A missing user file is fine, but an existing file that can't be written stops the
            // save before any temporary file is created.
            if (fileSystem.exists(userConfigPath) && !fileSystem.isWritable(userConfigPath)) {
                Logger.error("The user enterprise config file at $userConfigPath exists and is not writeable, can't save the config!")
                return
            }
            // The elvis operator binds looser than the calls, so the trailing resolve(name)
            // applies only to the fallback. With a parent, the temp file is a UUID-named sibling
            // in the same directory. Without one, it is cache/UUID/name.
            val tempPath =
                userConfigPath.parent?.resolve(UUID.randomUUID().toString())
                    ?: StandardPaths.toolboxCacheLocation.resolve(UUID.randomUUID().toString())
                        .resolve(userConfigPath.name)
            tempPath.parent?.let { fileSystem.createDirectories(it) }
            fileSystem.sink(tempPath).buffer().use {
                it.write(TbeMachineConfigFactory.toConfigData(config))
            }
            if (OS.isWindows) {
                // On Windows only, the existing target is deleted before the move.
                fileSystem.delete(userConfigPath)
            }
            userConfigPath.parent?.let { fileSystem.createDirectories(it) }
            fileSystem.safeAtomicMove(tempPath, userConfigPath)
            // Only the fallback branch creates a private UUID directory, which is removed once the
            // move has finished. In the sibling case the parents are equal, and deleting would hit
            // the config directory itself.
            if (tempPath.parent != userConfigPath.parent) {
                tempPath.parent?.let { fileSystem.delete(it) }
            }
            Logger.info("The user enterprise config has been successfully saved at $userConfigPath")
        } catch (e: Exception) {
            Logger.error(e, "The user enterprise config can't be saved at $userConfigPath")
        }
    }

    fun removeUserConfig() {
        try {
            fileSystem.delete(userConfigPath)
        } catch (e: Exception) {
            Logger.error(e, "The user enterprise config can't be removed at $userConfigPath")
        }
    }

    /**
     * Returns null for a missing file, an unreadable file, an I/O error or unparseable content.
     * The inner try keeps parse failures apart from read failures, so each gets its own warning.
     */
    private fun readConfig(path: Path): TbeMachineConfig? {
        return try {
            if (!fileSystem.exists(path)) return null

            if (!fileSystem.isReadable(path)) {
                Logger.warn("The enterprise config at $path is not user-readable, skipping")
                return null
            }
            fileSystem.source(path).buffer().use {
                try {
                    TbeMachineConfigFactory.fromConfigData(it.readByteArray())
                } catch (e: Exception) {
                    Logger.warn(e, "Couldn't parse the enterprise config at $path")
                    null
                }
            }
        } catch (e: Exception) {
            Logger.warn(e, "Couldn't read the enterprise config at $path")
            null
        }
    }
}
