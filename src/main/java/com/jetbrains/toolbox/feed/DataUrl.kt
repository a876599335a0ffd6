/*
 * Converts between data URLs and bytes. mediaTypeToRawData splits a URL into media type and
 * payload, then decodes base64 or percent-escaped text, giving null on a mismatch or decode
 * failure. dataUrl builds a standard-base64 URL.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.DataUrl
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.Pair
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("com.jetbrains.toolbox.feed.DataUrl")

private val dataUrlRegex = Pattern.compile("data:([^;]+)((?:;base64)?),(.*)")

@Suppress("ReturnCount")
fun mediaTypeToRawData(dataUrl: DataUrl): Pair<String, ByteArray>? {
  // matches() needs the whole string to fit, so any parameter other than ";base64", such as
  // ";charset=utf-8", yields null.
  val groups = dataUrlRegex.matcher(dataUrl.value)
               ?.takeIf(Matcher::matches)
               ?: return null

  val isBase64 = groups.group(2).isNotEmpty()
  val mediaType = groups.group(1)
  val data = groups.group(3)

  val rawData = runCatching {
    if (isBase64) {
      // URL-safe alphabet first, standard alphabet as fallback
      try {
        Base64.getUrlDecoder().decode(data)
      } catch (e: IllegalArgumentException) {
        Base64.getDecoder().decode(data)
      }
    }
    else {
      // Percent-escapes are decoded to raw bytes; other characters, '+' included, are kept and
      // encoded as UTF-8 bytes.
      percentDecode(data)
    }
  }.getOrElse {
    logger.warn("Failed to decode malformed raw data for $mediaType media type")
    null
  }

  return rawData?.let { mediaType to it }
}

internal fun percentDecode(text: String): ByteArray {
  val out = ByteArrayOutputStream()
  var i = 0
  while (i < text.length) {
    // For "a%41b": next is 1, so "a" is written, then hex 4 and 1 give byte 65, and i moves to 4.
    val next = text.indexOf('%', i).let { if (it < 0) text.length else it }
    out.write(text.substring(i, next).toByteArray(StandardCharsets.UTF_8))
    if (next == text.length) break
    // A '%' followed by fewer than two characters throws, which the caller's runCatching turns
    // into null.
    require(next + 3 <= text.length) { "Incomplete percent-escape" }
    val hi = Character.digit(text[next + 1], 16)
    val lo = Character.digit(text[next + 2], 16)
    require(hi >= 0 && lo >= 0) { "Illegal percent-escape" }
    out.write(hi * 16 + lo)
    i = next + 3
  }
  return out.toByteArray()
}

/**
 * The standard alphabet is decoded by mediaTypeToRawData's fallback decoder.
 */
fun dataUrl(type: String, bytes: ByteArray) =
  DataUrl("data:$type;base64," + Base64.getEncoder().encode(bytes).toString(Charsets.UTF_8))
