/*
 * Converts a service's request and response types to and from bytes, and names their content type.
 */
package com.intellij.station.comms.common.api

interface Codec<Request, Response> {
  fun encodeRequest(data: Request): ByteArray
  fun decodeRequest(data: ByteArray): Request

  fun encodeResponse(data: Response): ByteArray
  fun decodeResponse(data: ByteArray): Response
  
  val contentType: String
}
