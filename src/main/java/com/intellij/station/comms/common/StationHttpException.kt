/*
 * A service failure that also carries an HTTP status code.
 */
package com.intellij.station.comms.common

open class StationHttpException(val statusCode: Int, message: String, cause: Throwable? = null) : 
  StationServiceException(message, cause)
