/*
 * Feeds raw HTTP/1.1 requests into an embedded Netty channel that has the server codec installed.
 * A request with no Origin header is decoded into a full request for inbound handlers. A request
 * carrying a foreign Origin is instead answered on the outbound side with 403.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.network.util.addHttpServerCodec
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.http.FullHttpRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class HttpServerCodecTest {
    /**
     * Each header passed in must end with its own CRLF; the trailing CRLF here closes the header
     * block.
     */
    private fun EmbeddedChannel.request(headers: String) =
        writeInbound(Unpooled.copiedBuffer("GET /info HTTP/1.1\r\nHost: 127.0.0.1\r\n$headers\r\n", Charsets.US_ASCII))

    @Test
    fun `a local client's request reaches the server, a web page's cross-origin request is refused`() {
        val channel = EmbeddedChannel().also { addHttpServerCodec(it.pipeline()) }
        channel.request("")
        assertEquals("/info", assertNotNull(channel.readInbound<FullHttpRequest>()).uri())

        channel.request("Origin: https://page.example\r\n")
        val response = assertNotNull(channel.readOutbound<ByteBuf>()).toString(Charsets.US_ASCII)
        assertEquals("HTTP/1.1 403 Forbidden", response.lineSequence().first())
    }
}
