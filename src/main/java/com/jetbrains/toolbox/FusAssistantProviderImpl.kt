/*
 * Builds and refreshes the statistics-reporting assistant for Toolbox. getFusAssistant lets a
 * one-day RepeatAfterPeriod decide whether to run the refresh, then returns the cached assistant.
 * A refresh downloads an XML config, reads its first service element, fetches the JSON allowlist
 * and loads it into the shared rule storage, then builds a FusAssistant whose event filter is the
 * validator over that storage. The cached assistant and the hash of the last allowlist are kept
 * between refreshes.
 */
package com.jetbrains.toolbox

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.SensitiveDataValidator
import com.intellij.internal.statistic.eventLog.validator.SimpleValidationRuleStorage
import com.intellij.internal.statistic.eventLog.validator.ValidationRuleStorage
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.serialization.serializable.metadata.EventGroupRemoteDescriptorsSerializer
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.fus.FusAssistant
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tbe.test.access.api.TbeTestConstants
import java.io.ByteArrayInputStream
import java.util.Arrays
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import kotlin.time.Duration.Companion.days
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element

class FusAssistantProviderImpl(
  private val deviceId: String,
  private val downloadManager: DownloadManager,
) : FusAssistantProvider {

  override val priority = FusAssistantProvider.Priority.DEFAULT

  override val isActive = true

  private val json = Json(jsonx) {
    encodeDefaults = true
  }

  /**
   * Hash of the allowlist bytes last loaded, so identical downloads are not parsed again.
   */
  private var lastProcessedValidationRuleHash: Int? = null
  /**
   * Starts with empty descriptors and is filled by fetchAndProcessAllowlist; build strings are
   * parsed with EventLogBuild.fromString.
   */
  private val validationRuleStorage = SimpleValidationRuleStorage(EventGroupRemoteDescriptors(), { build ->
    EventLogBuild.fromString(build)
  })
  /**
   * Reads the shared storage, so assistants already handed out see later allowlist updates through
   * their validation lambda.
   */
  private val validator = SensitiveDataValidator<ValidationRuleStorage<EventLogBuild>>(validationRuleStorage)
  private var fusAssistant: FusAssistant? = null
  private val updateFusAssistant = RepeatAfterPeriod(1.days, action = {
    try {
      val document = downloadFUSAssistant()
      val newFusAssistant = document?.let { parseFUSAssistant(it) }
      // The action reports true only when a new assistant was parsed and stored; on any failure
      // the previous assistant stays cached.
      newFusAssistant?.also { fusAssistant = it } != null
    } catch (e: Exception) {
      Logger.warn(e)
      false
    }
  })

  /**
   * Returns null until the first refresh succeeds.
   */
  override suspend fun getFusAssistant(): FusAssistant? {
    updateFusAssistant.performIfNecessary()

    return fusAssistant
  }

  private suspend fun downloadFUSAssistant(): Document? {
    val (res, data) = loadFile(
      TbeTestConstants.STATISTICS_ASSISTANT_URL_VARIABLE_NAME.getSystemValue()
        ?: "https://resources.jetbrains.com/storage/fus/config/TB/lion-v3-assistant.xml"
    )

    // Only Failed and NotConnected stop the refresh; every other result goes on to parse the
    // bytes.
    when (res) {
      is DownloadResult.Failed, is DownloadResult.NotConnected -> {
        // NotConnected carries no error, so the message falls back to "Not connected".
        Logger.error("Failed to download fus-assistant.xml: ${(res as? DownloadResult.Failed)?.error ?: "Not connected"}")

        return null
      }

      else -> {
        Logger.info("Downloaded fus-assistant.xml")
      }
    }

    val docFactory = DocumentBuilderFactory.newInstance()
    // Keep external entities and DTDs out of the downloaded document
    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    docFactory.isXIncludeAware = false
    docFactory.isExpandEntityReferences = false
    val docBuilder = docFactory.newDocumentBuilder()

    @Suppress("DEPRECATION")
    return runCatching {
      ByteArrayInputStream(data).use {
        docBuilder.parse(it)
      }
    }.onFailure {
      Logger.error(it, "Failed to parse fus-assistant.xml: ${it.message ?: "Unknown error"}")
    }.getOrNull()
  }

  private suspend fun parseFUSAssistant(document: Document): FusAssistant? {
    @Suppress("DEPRECATION")
    runCatching {
      val services = document.getElementsByTagName("service")
      // Only the first service element is used; with none, no assistant is built.
      val service = (0 until services.length).asSequence()
        .map { services.item(it) }
        .filterIsInstance<Element>()
        .firstOrNull() ?: return null

      // A system value overrides the url attribute.
      val url = TbeTestConstants.STATISTICS_SERVER_SEND_ENDPOINT_VARIABLE_NAME.getSystemValue() ?: service.getAttribute("url")
      // A missing attribute reads as "", and toInt then throws; runCatching turns this into a null
      // result.
      val percentTraffic = service.getAttribute("percent-traffic").toInt()
      val whitelistUrl = service.getAttribute("white-list-service") + "TB.json"

      // An allowlist failure is only logged and does not stop the assistant from being built.
      fetchAndProcessAllowlist(whitelistUrl)

      // Sending is enabled only when the device falls in the traffic share and the URL is
      // non-empty.
      return FusAssistant(url, isEnabled(percentTraffic) && url.isNotEmpty()) { event -> validator.validateEvent(event) }
    }.onFailure {
      Logger.error(it, "Failed to process fus-assistant.xml: ${it.message ?: "Unknown error"}")
    }.getOrNull()

    return null
  }

  // Places the device in a stable bucket 0..99 and compares it with the traffic share
  private fun isEnabled(percent: Int): Boolean {
    // Example: a hash of 1234 gives bucket 34, so the device is enabled for percent 35 or more,
    // and never for 0.
    return abs(deviceId.hashCode()) % 100 < percent
  }

  private suspend fun fetchAndProcessAllowlist(metadataUrl: String) {
    val (res, data) = loadFile(metadataUrl)

    if (res is DownloadResult.Failed) {
      Logger.error("Failed to load statistics allowlist ${res.error}")
      return
    }

    runCatching {
      // The hash is stored before parsing, so a payload that fails to parse is not retried until
      // its content changes.
      if (lastProcessedValidationRuleHash == null || lastProcessedValidationRuleHash != data.contentHashCode()) {
        lastProcessedValidationRuleHash = Arrays.hashCode(data)
        validationRuleStorage.update(parseMetadata(String(data)))
      }
    }.onFailure {
      Logger.error(it, "Failed to parse FUS allowlist: ${it.message ?: "Unknown error"}")
    }
  }

  private suspend fun loadFile(
    fileURL: String,
  ): Pair<DownloadResult, ByteArray> {
    // Each download opens a fresh session from the download manager.
    val session = downloadManager.createSession()
    return session.getAsync(fileURL, 1024L * 1024)
  }

  private fun parseMetadata(metadataJson: String): EventGroupRemoteDescriptors {
    // Uses the jsonx settings with encodeDefaults turned on.
    return json.decodeFromString(EventGroupRemoteDescriptorsSerializer, metadataJson)
  }

  companion object
}
