/*
 * Records usage events to a local JSON-lines log and posts them in a batch to the endpoint of the
 * highest-priority active statistics assistant. Sending is serialized by a mutex. It moves the log
 * aside and decodes and validates each line. Then it either archives the events in the sent-events
 * file or puts the raw lines back in front of newer ones. The add methods turn settings, tools,
 * accounts, services and region into state events in the same log.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

internal val OSforStatistics = when (OS.type) {
    OS.Type.Windows -> "Windows"
    OS.Type.Mac -> "Mac OS X"
    OS.Type.Linux -> {
        "Linux"
    }
}

/**
 * On Linux this appends the lowercased distribution id, e.g. id "Ubuntu" gives "Linux/ubuntu";
 * Windows and Mac reuse the plain name.
 */
internal val OSFlavorForStatistics = when (OS.type) {
    OS.Type.Windows -> OSforStatistics
    OS.Type.Mac -> OSforStatistics
    OS.Type.Linux -> {
        getLinuxOsReleaseInfo().let{ OSforStatistics + '/' + it.id.lowercase(Locale.ROOT)}.trim()
    }
}

internal val OSVersionForStatistics = when (OS.type) {
    OS.Type.Windows -> System.getProperty("os.version")
    OS.Type.Mac -> System.getProperty("os.version")
    OS.Type.Linux -> getLinuxOsReleaseInfo().version.trim()
}

/**
 * Only the three Linux backend names map to an enum; any other backend yields null, and
 * addUserStates then logs no keychain state.
 */
internal fun keychainBackend(keychain: Keychain) = when(keychain.backend) {
    "linux-kwallet" -> FusEnums.KeychainBackend.KWallet
    "linux-libsecret" -> FusEnums.KeychainBackend.LibSecret
    "linux-fallback" -> FusEnums.KeychainBackend.Fallback
    else -> null
}

/**
 * Records usage events in [logFile] while statistics are allowed, and sends them, checked against
 * the allow-list, to the endpoint that the statistics assistant names. Sent events are kept in
 * [pathToWriteSentEvents].
 */
class JetBrainsAnalyticsImpl(
    private val deviceId: String,
    pathToWriteEvents: Path,
    private val pathToWriteSentEvents: Path,
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
    private val keychain: Keychain,
    private val fileSystem: FileSystem,
    private val assistant: List<FusAssistantProvider>,
    private val scope: CoroutineScope,
) : JetBrainsAnalytics {
    override val logFile: Path = pathToWriteEvents

    /**
     * Held for the whole of send, so two flushes never move or rewrite the log at the same time.
     */
    private val sending = Mutex()

    /**
     * Read from the current settings on every access, so toggling statistics takes effect without
     * rebuilding this object.
     */
    override val enabled: Boolean
        get() = settingsManager.settings.value.statistics.enabled

    /**
     * Gets a new random session id for each instance; the isEnabled lambda reads enabled again
     * instead of capturing its value.
     */
    override val logger = FeatureUsageLogger(
        logFile = logFile.toNioPath(),
        session = UUID.randomUUID().toString(),
        build = Build.buildNumber.toString(),
        isEnabled = { enabled },
    )

    override suspend fun enable(value: Boolean) {
        settingsManager.updateSettings { it.copy(statistics = it.statistics.copy(enabled = value)) }
    }

    /**
     * flushEventLogFile sends only when the assistant permits it; forceSend ignores that
     * permission but still needs statistics enabled and an assistant.
     */
    override suspend fun flushEventLogFile() = send(force = false)

    override suspend fun forceSend() = send(force = true)

    /**
     * Sends what the event log holds when the assistant permits it (or when [force]d). The log is
     * moved aside first, so that events recorded meanwhile go to a new log; on failure the events
     * go back to the log to be sent next time.
     */
    private suspend fun send(force: Boolean) = sending.withLock {
        // Disabled statistics or an absent log end the call even when forced.
        if (!enabled || !fileSystem.exists(logFile)) return@withLock
        // Inactive providers are dropped, and the rest are tried from highest priority down; the
        // first assistant returned is used.
        val fusAssistant = assistant.filter { it.isActive }.sortedByDescending { it.priority }
            .firstNotNullOfOrNull { it.getFusAssistant() }
        if (fusAssistant == null) {
            Logger.info("No statistics assistant, events stay in $logFile")
            return@withLock
        }
        if (!force && !fusAssistant.actualSendingPermitted) return@withLock

        // E.g. events.log becomes events.log.sending in the same directory; logFile must have a
        // parent, or the !! throws.
        val pending = logFile.parent!!.resolve(logFile.name + ".sending")
        // Moving first keeps lines written to logFile from now on apart from this batch; the
        // failure branch merges them back.
        fileSystem.atomicMove(logFile, pending)
        // Blank lines are dropped; a failure puts back these raw lines, not the decoded events.
        val lines = fileSystem.read(pending) { generateSequence { readUtf8Line() }.toList() }.filter { it.isNotBlank() }
        // A line that fails to decode is logged and left out of the request, so one broken line
        // does not block the batch.
        val events = lines.mapNotNull { line ->
            runCatching { json.decodeFromString(LogEvent.serializer(), line) }.onFailure { Logger.warn(it, "Skipped a broken event") }.getOrNull()
        }.map(fusAssistant.validateEvent)
        // Body: the device id, product code TB, and one record whose events array holds the whole
        // batch.
        val body = buildJsonObject {
            put("device", deviceId)
            put("product", "TB")
            putJsonArray("records") {
                addJsonObject { put("events", JsonArray(events.map { json.encodeToJsonElement(LogEvent.serializer(), it) })) }
            }
        }
        // Any exception from the session or the post becomes a Failed result and goes to the
        // failure branch; the response bytes are ignored.
        val (result, _) = try {
            downloadManager.createSession().post(fusAssistant.url, body)
        } catch (t: Throwable) {
            DownloadResult.Failed(t.message ?: t.toString()) to ByteArray(0)
        }
        // On success, the validated events are appended one JSON object per line to the
        // sent-events file, and only then is the pending copy deleted.
        if (result.isSuccessful) {
            Logger.info("Sent ${events.size} usage events to ${fusAssistant.url}")
            fileSystem.appendingSink(pathToWriteSentEvents).buffer().use { sink ->
                events.forEach { sink.writeUtf8(json.encodeToString(LogEvent.serializer(), it)).writeUtf8("\n") }
            }
            fileSystem.delete(pending)
        } else {
            Logger.warn("Failed to send usage events: $result")
            // Raw lines go back first and newer events after them: pending a,b plus a new log
            // holding c gives a, b, c.
            val newer = if (fileSystem.exists(logFile)) fileSystem.read(logFile) { readUtf8() } else ""
            fileSystem.write(logFile) { writeUtf8(lines.joinToString("\n", postfix = "\n")).writeUtf8(newer) }
            fileSystem.delete(pending)
        }
    }

    /**
     * Records one settings state for each field, turning each boolean into a FusEnums.State;
     * sendReport launches a flush without waiting for it.
     */
    override fun addSettingsStates(settings: SelfSettings, remoteDevSettings: SelfSettings, sendReport: Boolean) {
        val fields = mapOf(
            FusEnums.ToolboxSettingsField.AUTOUPDATE_TOOLBOX to settings.update.installAutomatically,
            FusEnums.ToolboxSettingsField.AUTOUPDATE_ALL_TOOLS to settings.tools.updateAllAutomatically,
            FusEnums.ToolboxSettingsField.START_MENU_SHORTCUT_ALL_TOOLS to settings.tools.createStartMenuShortcuts,
            FusEnums.ToolboxSettingsField.GLOBAL_HOTKEY to settings.ui.hotkey.isNotEmpty(),
            FusEnums.ToolboxSettingsField.AUTORUN to settings.autostart,
            FusEnums.ToolboxSettingsField.START_MENU_SHORTCUT to settings.startMenuShortcut,
            FusEnums.ToolboxSettingsField.SHELL_SCRIPTS to remoteDevSettings.shellScripts.enabled,
            FusEnums.ToolboxSettingsField.CUSTOM_LOCATION to (settings.installDirectoryForTools != null),
            FusEnums.ToolboxSettingsField.USE_BACKGROUND_EFFECTS to settings.ui.backgroundEffects.toBoolean(),
            FusEnums.ToolboxSettingsField.MULTIWINDOW_MODE to settings.internal.multiWindowMode,
        )
        fields.forEach { (field, value) -> logger.log(Fus.States.UI.settings, field, FusEnums.State.of(value)) }
        if (sendReport) scope.launch { flushEventLogFile() }
    }

    override fun addToolStatuses(tools: Map<ChannelId, ToolInstance>) {
        tools.values.forEach { instance ->
            logger.logVararg(Fus.States.UI.tool) {
                product = instance.tool.toolId
                build = instance.tool.buildNumber
                autoupdateEnabled = instance.channel.autoUpdate
                runAsAdmin = instance.channel.runAsAdministrator
                customName = FusEnums.State.of(instance.channel.customName != null)
                quality = instance.channel.updateFilter.quality.name.lowercase()
            }
        }
    }

    override fun addUserStates(accountManager: AccountManager) {
        if (accountManager.jba.activeAccount.value != null) logger.log(Fus.States.UI.account, FusEnums.Account.JBA)
        keychainBackend(keychain)?.let { logger.log(Fus.States.UI.keychain, it) }
    }

    override fun addServiceState(serviceManager: ServiceManager) {
        logger.log(Fus.States.UI.services, serviceManager.serviceInstances.value.size)
    }

    override fun addRegionState(region: UIRegion) {
        logger.log(Fus.States.UI.region, region)
    }

    private companion object {
        /**
         * ignoreUnknownKeys lets lines with fields unknown to LogEvent still decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
