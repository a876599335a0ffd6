package com.intellij.station.comms.common.api

/**
 * Describes the underlying context of the Http request.
 */
interface HttpContext {
  /**
   * One value per header name, so repeated headers cannot all be kept.
   */
  val headers: Map<String, String>
}
