/*
 * Shows placeholder Latin text of a chosen number of sentences, cycling through the four fixed
 * sentences and joining them with spaces.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import kotlin.math.max

val LoremIpsumSentences = listOf(
    "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.",
    "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.",
    "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur.",
    "Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum."
)

@Composable
fun LoremIpsum(sentenceCount: Int = LoremIpsumSentences.size) {
    // Zero or negative counts are raised to 1, so at least one sentence shows; with 6,
    // completeTextCount is 1 and extraSentencesCount is 2, giving all four sentences followed by
    // the first two.
    val normalizedSentenceCount = max(sentenceCount, 1)
    val completeTextCount = normalizedSentenceCount / LoremIpsumSentences.size
    val extraSentencesCount = normalizedSentenceCount % LoremIpsumSentences.size
    val buffer = buildList {
        repeat(completeTextCount) {
            addAll(LoremIpsumSentences)
        }
        addAll(LoremIpsumSentences.take(extraSentencesCount))
    }
    Text(buffer.joinToString(" "))
}
