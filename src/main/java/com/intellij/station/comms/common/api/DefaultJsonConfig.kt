package com.intellij.station.comms.common.api

import kotlinx.serialization.json.Json

/**
 * The format of station messages: fields that one side doesn't know are skipped, so that the app
 * and IDEs of other versions still understand each other.
 */
val defaultJsonConfig: Json = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
}
