/*
 * Each enum entry holds either a setting name or a literal default. A setting is looked up first
 * as a JVM system property and then as an environment variable. The top-level properties read
 * their settings afresh on every access and parse them into typed values.
 */
@file:JvmName("TbeTestConstantsKt")

package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.BuildNumber

enum class TbeTestConstants(val value: String) {
  TBE_TEST_ACCESS_ENABLE_VARIABLE_NAME("ENABLE_TBE_TEST_ACCESS"),
  EMBEDDED_WEB_SERVER_PORT_VARIABLE_NAME("EMBEDDED_WEBSERVER_PORT"),
  FORCED_DOWNLOADABLE_AGENT_BINARY_VERSION_VARIABLE_NAME("FORCED_DOWNLOADABLE_AGENT_BINARY_VERSION"),

  EMBEDDED_WEBSERVER_DEFAULT_PORT("52829"),

  STATISTICS_SERVER_SEND_ENDPOINT_VARIABLE_NAME("STATISTICS_SERVER_SEND_ENDPOINT"),
  STATISTICS_ASSISTANT_URL_VARIABLE_NAME("STATISTICS_ASSISTANT_URL"),
  EXCEPTION_SUBMIT_URL_VARIABLE_NAME("EXCEPTION_SUBMIT_URL");

  fun getSystemValue(): String? {
    return System.getProperty(value) ?: System.getenv(value)
  }
}

/**
 * A missing value parses as false, so only a case-insensitive "true" turns access on.
 */
val isTbeTestAccessEnabled: Boolean
  get() = java.lang.Boolean.parseBoolean(TbeTestConstants.TBE_TEST_ACCESS_ENABLE_VARIABLE_NAME.getSystemValue())

val embeddedServerPort: Int
  get() {
    val value = TbeTestConstants.EMBEDDED_WEB_SERVER_PORT_VARIABLE_NAME.getSystemValue() ?: TbeTestConstants.EMBEDDED_WEBSERVER_DEFAULT_PORT.value
    // Any non-numeric value makes parseInt throw NumberFormatException.
    return java.lang.Integer.parseInt(value)
  }

val forcedDownloadableAgentBinaryVersion: BuildNumber
  get() {
    val value = TbeTestConstants.FORCED_DOWNLOADABLE_AGENT_BINARY_VERSION_VARIABLE_NAME.getSystemValue()
    // An unset or empty setting yields BuildNumber.ZERO.
    return if (value == null || value.isEmpty()) BuildNumber.ZERO else BuildNumber(value)
  }
