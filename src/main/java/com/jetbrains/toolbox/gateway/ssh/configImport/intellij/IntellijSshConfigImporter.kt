/*
 * Reads the SSH configurations and the recent connections from an IntelliJ config directory's
 * options folder, each with its own parser, then joins them by configuration id. The two files are
 * read independently. A missing file, or a read or parse failure, gives an empty list for that
 * file, and failures are logged, so one bad file never keeps the other from being read.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import java.io.IOException

import okio.FileSystem
import okio.Path
import okio.buffer

import org.tinylog.kotlin.Logger

private const val OPTIONS_DIRECTORY = "options"

private const val SSH_CONFIGS_FILENAME = "sshConfigs.xml"

private const val SSH_RECENT_CONNECTIONS_FILENAME = "sshRecentConnections.v2.xml"

class IntellijSshConfigImporter(private val fs: FileSystem) {
    fun import(configPath: Path): List<IntellijImportedConfiguration> {
        Logger.info("Importing IntelliJ SSH configuration from $configPath")

        val sshConfigsPath = configPath
            .resolve(OPTIONS_DIRECTORY)
            .resolve(SSH_CONFIGS_FILENAME)

        val sshConfigs = try {
            if (fs.exists(sshConfigsPath)) {
                // use closes the buffered source after parsing, even when the parser throws.
                fs.source(sshConfigsPath).buffer().use {
                    IntellijSshConfigsParser.parse(it.inputStream())
                }
            } else emptyList()
        } catch (e: IOException) {
            Logger.warn(e, "Couldn't read IntelliJ SSH configuration from $sshConfigsPath")
            emptyList()
        } catch (e: Exception) {
            // Anything else the parser throws is logged and also falls back to an empty list, so
            // import never fails here.
            Logger.warn(e, "Unexpected exception during IntelliJ SSH configuration import")
            emptyList()
        }

        val sshRecentsPath = configPath
            .resolve(OPTIONS_DIRECTORY)
            .resolve(SSH_RECENT_CONNECTIONS_FILENAME)

        val sshRecents = try {
            if (fs.exists(sshRecentsPath)) {
                fs.source(sshRecentsPath).buffer().use {
                    IntellijSshRecentConnectionsParser.parse(it.inputStream())
                }
            } else emptyList()
        } catch (e: IOException) {
            Logger.warn(e, "Couldn't read IntelliJ SSH recent connections from $sshRecentsPath")
            emptyList()
        } catch (e: Exception) {
            Logger.warn(e, "Unexpected exception during IntelliJ SSH recent connections import")
            emptyList()
        }

        return merge(sshConfigs, sshRecents)
    }

    private fun merge(
        configs: List<IntellijSshConfig>,
        recents: List<IntellijSshRecentConnections>
    ): List<IntellijImportedConfiguration> {
        // Groups recent entries by configId, so several entries sharing an id are combined;
        // entries whose id matches no configuration are dropped.
        val recentsMap = recents.groupBy { it.configId }

        // The result has one item per configuration, in config order. A configuration with no
        // matching recents gets an empty project list. If configs is empty, the result is empty
        // whatever recents holds.
        return configs.map { config ->
            val projects = recentsMap.getOrDefault(config.id, emptyList())
                .flatMap { it.projects }
            // Merges all matching entries into one, e.g. two entries with 1 and 2 projects give
            // one entry with 3 projects under the config's id.
            val recents = IntellijSshRecentConnections(
                configId = config.id,
                projects = projects
            )
            IntellijImportedConfiguration(config, recents)
        }
    }
}
