/*
 * An HTTP station exception whose status code is always 404.
 */
package com.intellij.station.comms.common

class StationUnknownEndpointException(message: String, cause: Throwable? = null) : StationHttpException(404, message, cause)
