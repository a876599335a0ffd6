/*
 * Holds patch assertions; absent fields decode to empty stop-word lists and no checksums.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PatchAsserts(
    @SerialName("stop_words")
    val stopwords: PatchAssertsStopwords = PatchAssertsStopwords(),
    private val checksums: List<AssertChecksum> = emptyList(),
)
