package com.jetbrains.toolbox.installCommands

import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

class InstallCommandFactory {

  /**
   * Unknown keys and loosely formatted JSON are accepted rather than rejected.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
  }

  /**
   * Any Throwable during decoding is logged and turned into null instead of propagating.
   */
  fun create(commandBase64: String): InstallCommands? {
    return try {
      Logger.info("Decoding install command: $commandBase64")
      val decodedCommand = InstallCommands.decode(commandBase64) { bytes ->
        @Suppress("UNCHECKED_CAST")
        json.parseToJsonElement(bytes.decodeToString()).getExtractedContent() as Map<String, Any>
      }

      Logger.info("Decoded install command: $decodedCommand")
      decodedCommand
    } catch (e: Throwable) {
      Logger.warn(e, "Failed to decode install command")
      null
    }
  }
}
