/*
 * Builds the server's status responses and its inbound HTTP pipeline. createStatusResponse makes a
 * full response with an HTML or plain-text body, for example to reject a bad upgrade.
 * addHttpServerCodec adds encoding, decoding, aggregation, chunked writes and CORS checks in that
 * order, so CORS sees whole aggregated requests.
 */
package com.jetbrains.toolbox.network.util

import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpRequestDecoder
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpResponseEncoder
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.cors.CorsConfigBuilder
import io.netty.handler.codec.http.cors.CorsHandler
import io.netty.handler.stream.ChunkedWriteHandler
import java.nio.CharBuffer

fun createStatusResponse(
  responseStatus: HttpResponseStatus,
  request: HttpRequest?,
  description: String? = null,
  usePlainText: Boolean = false,
): HttpResponse = if (request?.method() == HttpMethod.HEAD) {
  // A HEAD reply has no body and sets neither Content-Type nor Content-Length; a null request
  // counts as non-HEAD.
  DefaultFullHttpResponse(HttpVersion.HTTP_1_1, responseStatus, Unpooled.EMPTY_BUFFER)
} else {
  // The status text includes the code, e.g. "404 Not Found".
  val message = responseStatus.toString()

  val content = StringBuilder().apply {
    // Plain text gives e.g. "404 Not Found\nmissing"; HTML puts the status in both the title and
    // the heading, and the description in a paragraph.
    if(usePlainText) {
      append(message)
      if (description != null) {
        append("\n").append(description)
      }
    } else {
      append("<!doctype html><title>").append(message).append("</title>")
        .append("<h1 style=\"text-align: center\">").append(message).append("</h1>")
      if (description != null) {
        append("<p>").append(description).append("</p>")
      }
    }
  }

  DefaultFullHttpResponse(
    HttpVersion.HTTP_1_1, responseStatus,
    ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(content), Charsets.UTF_8)
  ).apply {
    headers().set(HttpHeaderNames.CONTENT_TYPE, if (usePlainText) HttpHeaderValues.TEXT_PLAIN else HttpHeaderValues.TEXT_HTML)
    // This is the byte count of the UTF-8 body, so non-ASCII descriptions are sized correctly.
    headers().set(HttpHeaderNames.CONTENT_LENGTH, this.content().readableBytes())
  }
}


fun addHttpServerCodec(pipeline: ChannelPipeline) {
  pipeline.addLast("httpRequestEncoder", HttpResponseEncoder())
  // The maximum initial line and the maximum header size are 16384 bytes each; the maximum chunk
  // is 8192 bytes.
  pipeline.addLast("httpRequestDecoder", HttpRequestDecoder(16384, 16384, 8192))
  // Requests over 10*1024*1024*18 = 188,743,680 bytes are not aggregated; this is the same limit
  // the WebSocket frame aggregator uses.
  pipeline.addLast("httpObjectAggregator", HttpObjectAggregator(10 * 1024 * 1024 * 18))
  // This is skipped when the pipeline already has a ChunkedWriteHandler, so it never holds two.
  if (pipeline.get(ChunkedWriteHandler::class.java) == null) {
    pipeline.addLast("chunkedWriteHandler", ChunkedWriteHandler())
  }
  // The server is reached on loopback by local clients, which send no Origin; no web page's origin
  // is allowed, so a page's cross-origin request is refused and can't read the answer.
  pipeline.addLast(
    "corsHandler", CorsHandler(
      CorsConfigBuilder.forOrigins()
        .shortCircuit()
        .allowCredentials()
        .allowedRequestMethods(
          HttpMethod.GET,
          HttpMethod.POST,
          HttpMethod.PUT,
          HttpMethod.DELETE,
          HttpMethod.HEAD,
          HttpMethod.PATCH
        )
        .allowedRequestHeaders(
          "origin",
          "accept",
          "authorization",
          "content-type",
          "x-ijt",
          "x-requested-with"
        ).build()
    )
  )
}
