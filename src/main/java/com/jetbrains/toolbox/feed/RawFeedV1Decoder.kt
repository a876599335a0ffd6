package com.jetbrains.toolbox.feed

import org.tukaani.xz.XZInputStream
import java.io.InputStream
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger(RawFeedV1Decoder::class.java)

/**
 * Takes XZ compressed signed feed data and decodes it to feedv1 format.
 * [feedParser] is used to parse the actual JSON part.
 * [signatureManager] verifies data integrity.
 */
class RawFeedV1Decoder(private val signatureManager: SignatureManager = SignatureManager(),
                       private val feedParser: JsonFeedParser = JsonFeedParser.default) {

    /**
     * Retrieves all required data for feedv1 json and validates through [signatureManager].
     * @param feedXzSignedInputStream is the input stream to the signed archive of feed data
     * @return [FeedV1Json] data and certificates
     */
    fun decode(feedXzSignedInputStream: InputStream): SignatureManager.ResultWithCerts<FeedV1Json> {
        // Any parse failure is rethrown as a plain Exception that keeps the original as its cause,
        // so callers see one failure type from the parsing step.
        return signatureManager.consumeAndVerify(feedXzSignedInputStream) { feedXzInputStream ->
            runCatching {
                // Closing the XZ stream also closes the stream passed in by consumeAndVerify.
                XZInputStream(feedXzInputStream).use { xzInputStream ->
                    feedParser.parse(xzInputStream)
                }
            }.getOrElse { error ->
                logger.debug("Failed to parse JSON document. ${error.message}", error)
                throw Exception("Failed to parse JSON. ${error.message}", error)
            }
        }
    }
}
