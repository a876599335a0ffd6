/*
 * Reads test-access settings, each from a JVM system property first and then from the environment
 * variable of the same name, with a default when both are absent.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.BuildNumber

fun isTbeTestAccessEnabled(): Boolean =
  (System.getProperty("ENABLE_TBE_TEST_ACCESS") ?:
  System.getenv("ENABLE_TBE_TEST_ACCESS"))
    .toBoolean()

/**
 * A value that is set but not numeric makes toInt throw; 52829 applies only when both sources are
 * absent.
 */
fun getEmbeddedServerPort(): Int =
  (System.getProperty("EMBEDDED_WEBSERVER_PORT")
    ?: System.getenv("EMBEDDED_WEBSERVER_PORT"
    ))?.toInt() ?: 52829

/**
 * An empty value counts as absent and yields BuildNumber.ZERO.
 */
fun getForcedDownloadableAgentBinaryVersion(): BuildNumber =
  (System.getProperty("FORCED_DOWNLOADABLE_AGENT_BINARY_VERSION")
    ?: System.getenv("FORCED_DOWNLOADABLE_AGENT_BINARY_VERSION"))
    .takeIf { it.isNullOrEmpty().not() }
    ?.let { BuildNumber(it) } ?: BuildNumber.ZERO
