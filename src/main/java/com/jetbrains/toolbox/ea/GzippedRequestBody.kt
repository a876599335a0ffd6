/*
 * Compresses another request body once, at construction, into an in-memory buffer. It reports that
 * buffer's size as the content length, so the exact length is known before sending.
 */
package com.jetbrains.toolbox.ea

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

class GzippedRequestBody(requestBody: RequestBody) : RequestBody() {

    private val gzipped = Buffer().apply {
        // Closing the gzip sink flushes the compressed data and writes the gzip trailer into the
        // buffer.
        GzipSink(this).buffer().use { requestBody.writeTo(it) }
    }

    override fun contentType(): MediaType {
        return "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
    }

    override fun contentLength(): Long {
        return gzipped.size
    }

    override fun writeTo(sink: BufferedSink) {
        // copyTo does not consume gzipped, so each call writes the same bytes.
        gzipped.copyTo(sink.buffer)
    }
}
