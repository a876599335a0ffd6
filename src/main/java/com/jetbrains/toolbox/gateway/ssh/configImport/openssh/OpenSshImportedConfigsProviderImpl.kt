/*
 * Turns each concrete Host alias of an OpenSSH client config into an import entry, all in one
 * group named after the file's path. Lines are scanned once; each Host or Match line closes the
 * current block, emitting its aliases with the last User seen in it.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.openssh

import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfig
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import okio.FileSystem
import okio.IOException
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * The hosts that an ssh config file names: each `Host` alias without wildcards becomes a hint that
 * connects by its alias, so ssh applies the whole entry.
 */
class OpenSshImportedConfigsProviderImpl(
    private val configPath: String,
    private val fileSystem: FileSystem,
) : ImportedSshConfigProvider {

    override fun getImportedSshConfigs(): List<ImportedSshConfigs> {
        // A missing file and a read error both give no group at all, not an empty one.
        val lines = try {
            val path = configPath.toPath()
            if (!fileSystem.exists(path)) return emptyList()
            fileSystem.read(path) { readUtf8() }.lines()
        } catch (e: IOException) {
            Logger.warn(e, "Couldn't read SSH configuration from $configPath")
            return emptyList()
        }

        val configs = mutableListOf<ImportedSshConfig>()
        var aliases = emptyList<String>()
        var user: String? = null

        // Emits one config per alias of the block just closed, each with that block's user and
        // this file's path; port 0 is passed as is.
        fun flush() {
            for (alias in aliases) {
                val endpoint = Endpoint(host = alias, port = 0, userName = user, alias = alias, sshConfigPath = configPath)
                configs += ImportedSshConfig(alias, alias, endpoint, emptyList())
            }
        }

        for (line in lines) {
            // Splits keyword from value on '=' or whitespace, e.g. 'User = bob' and 'User bob'
            // both give [User, bob].
            val parts = line.trim().split(Regex("\\s*=\\s*|\\s+"), limit = 2)
            if (parts.size < 2 || parts[0].startsWith("#")) continue
            when (parts[0].lowercase()) {
                "host" -> {
                    flush()
                    // Patterns are dropped, so 'Host web db-*' keeps only web.
                    aliases = parts[1].split(Regex("\\s+")).filter { it.none { c -> c == '*' || c == '?' || c == '!' } }
                    user = null
                }
                "match" -> {
                    // Match blocks carry no aliases, so nothing in them is emitted.
                    flush()
                    aliases = emptyList()
                }
                "user" -> user = parts[1].trim('"')
            }
        }
        // The last block has no following Host line to close it, so it is flushed here.
        flush()
        return listOf(ImportedSshConfigs("openssh", configPath, configs))
    }
}
