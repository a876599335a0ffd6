/*
 * Extends the request context with a way to reply successfully with a typed body.
 */
package com.intellij.station.comms.common.api

interface HttpContextWithResponse : HttpContext {
  fun ok(contentType: String, body: ByteArray)
}
