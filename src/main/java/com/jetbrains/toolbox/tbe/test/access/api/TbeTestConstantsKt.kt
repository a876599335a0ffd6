@file:JvmName("TbeTestConstantsKt")

package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.BuildNumber

val isTbeTestAccessEnabled: Boolean
  get() = java.lang.Boolean.parseBoolean(TbeTestConstants.TBE_TEST_ACCESS_ENABLE_VARIABLE_NAME.getSystemValue())

val embeddedServerPort: Int
  get() {
    val value = TbeTestConstants.EMBEDDED_WEB_SERVER_PORT_VARIABLE_NAME.getSystemValue() ?: TbeTestConstants.EMBEDDED_WEBSERVER_DEFAULT_PORT.value
    // A value that is not a decimal integer throws NumberFormatException.
    return java.lang.Integer.parseInt(value)
  }

val forcedDownloadableAgentBinaryVersion: BuildNumber
  get() {
    val value = TbeTestConstants.FORCED_DOWNLOADABLE_AGENT_BINARY_VERSION_VARIABLE_NAME.getSystemValue()
    // Unset and empty both fall back to BuildNumber.ZERO.
    return if (value == null || value.isEmpty()) BuildNumber.ZERO else BuildNumber(value)
  }
