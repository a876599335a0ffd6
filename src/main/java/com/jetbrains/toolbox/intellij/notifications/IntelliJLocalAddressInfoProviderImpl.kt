/*
 * Resolves a local HTTP address and token for a tool instance, either from system properties in
 * its vmoptions file or from an existing IdeConnection. The vmoptions route needs both a token and
 * a port file. It reads and range-checks the port and stamps the result with the port file's
 * modification time. The connection route has no file, so its timestamp falls back to EPOCH.
 * Missing properties, unreadable files and bad ports all return null instead of throwing.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.common.datetime.EPOCH
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import java.io.IOException
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

class IntelliJLocalAddressInfoProviderImpl(
    private val vmOptionsManager: VmOptionsManager,
    private val fileSystem: FileSystem
) : IntelliJLocalAddressInfoProvider {

    private data class VmProperties(
        val token: String?,
        val portFile: Path?
    )

    override suspend fun fromDefaultVmoptions(toolInstance: ToolInstance): IntelliJLocalAddressInfo? {
        val vmProperties = extractFromVmOptions(toolInstance)
        /**
         * Both properties are required. This null check also smart-casts token and portFile to
         * non-null for the code below.
         */
        if (vmProperties?.token == null || vmProperties.portFile == null) return null

        /**
         * readPortFile returns null for unparsable or out-of-range contents. Read failures are
         * logged at trace level and also turn into null, so callers never see an exception.
         */
        val port = try {
            readPortFile(vmProperties.portFile) ?: return null
        } catch (e: IOException) {
            Logger.trace("Couldn't read port file at '${vmProperties.portFile}': ${e.message}")
            return null
        } catch (e: Exception) {
            Logger.trace(e, "Couldn't read port file at '${vmProperties.portFile}'")
            return null
        }
        return addressInfo(port, vmProperties.token, vmProperties.portFile.lastModified())
    }

    override suspend fun fromIdeConnection(ideConnection: IdeConnection): IntelliJLocalAddressInfo? {
        val info = ideConnection.intelliJToolInformation ?: return null
        // No port file is involved here, so the default null timestamp becomes EPOCH.
        return addressInfo(info.builtInServerPort, info.toolboxNotificationToken)
    }

    private fun readPortFile(path: Path): Int? {
        val raw = fileSystem.source(path).buffer().use { it.readUtf8() }
        // Trimming drops surrounding whitespace such as a trailing newline, and non-numeric text
        // gives null. For example, "80" parses but fails the range check and is logged.
        val port = raw.trim().toIntOrNull()
        // Only ports from 100 to 65535 are accepted
        if (port != null && port in 100..65535) {
            return port
        } else {
            Logger.debug("Can't parse $path contents: $raw")
        }
        return null
    }

    /**
     * A null timestamp is replaced with Instant.EPOCH, so every result carries an instant.
     */
    private fun addressInfo(port: Int, token: String, lastModified: Instant? = null) =
        IntelliJLocalAddressInfo("http://127.0.0.1:$port", token, lastModified ?: Instant.EPOCH)

    private fun Path.lastModified(): Instant =
        try {
            // The !! throws when the metadata has no modification time. That case and any metadata
            // failure are caught and mapped to EPOCH.
            Instant.fromEpochMilliseconds(fileSystem.metadata(this).lastModifiedAtMillis!!)
        } catch (e: Exception) {
            Logger.trace(e, "Couldn't read metadata for $this")
            Instant.EPOCH
        }

    /**
     * Returns null only when the vmoptions path can't be resolved. Otherwise each property may
     * still be null, and fromDefaultVmoptions decides whether both are present.
     */
    private suspend fun extractFromVmOptions(toolInstance: ToolInstance): VmProperties? {
        val vmoptionsPath = toolInstance.vmoptionsPath
        val displayName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)
        if (vmoptionsPath == null) {
            Logger.trace("Can't resolve VM options path for $displayName")
            return null
        }
        Logger.trace("Reading VM options from $vmoptionsPath for $displayName")
        val vmProvider = vmOptionsManager.createProvider(vmoptionsPath)
        val token = vmProvider.getSystemProperty("toolbox.notification.token")?.value?.nullIfBlank
        // A missing token is only logged, not returned early, so the port file lookup still runs
        // and its absence is logged too.
        if (token == null) {
            Logger.trace("No toolbox.notification.token property for $displayName")
        }
        val portFile = vmProvider.getSystemProperty("toolbox.notification.portFile")?.value?.nullIfBlank?.toPath()
        if (portFile == null) {
            Logger.trace("No toolbox.notification.portFile property for $displayName")
        }

        return VmProperties(token = token, portFile = portFile)
    }

}
