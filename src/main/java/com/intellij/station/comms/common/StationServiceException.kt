/*
 * Base unchecked exception for station service failures, with an optional cause.
 */
package com.intellij.station.comms.common

open class StationServiceException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
