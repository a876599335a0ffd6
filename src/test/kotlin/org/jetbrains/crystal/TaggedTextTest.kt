/*
 * Checks parseTags by mapping its tags to short strings and comparing the list in input order.
 */
package org.jetbrains.crystal

import kotlin.test.Test
import kotlin.test.assertEquals

class TaggedTextTest {
    /**
     * Text, link, icon and pre tags show their content after a prefix, while any other tag shows
     * just its name, so the text inside [b] is not compared.
     */
    private fun describe(text: String) = parseTags(text).map { tag ->
        when (tag) {
            is TextTag -> "text:${tag.content}"
            is LinkTag -> "${tag.name}:${tag.content}"
            is IconTag -> "icon:${tag.content}"
            is PreformattedTag -> "pre:${tag.content}"
            else -> "${tag.name}"
        }
    }

    @Test
    fun `plain text and tags are split in order`() {
        assertEquals(
            listOf("text:Please ", "Url:https://example.org|log in", "text: again, ", "Bold", "text: ", "icon:item-icon"),
            describe("Please [url]https://example.org|log in[/url] again, [b]now[/b] [icon]item-icon[/icon]"),
        )
    }

    @Test
    fun `an unclosed or unknown tag stays plain text`() {
        assertEquals(listOf("text:[b]open and [x]unknown[/x]"), describe("[b]open and [x]unknown[/x]"))
    }

    @Test
    fun `pre and link tags keep their content`() {
        // Markup inside [pre] stays content, and [link] yields a tag named Url.
        assertEquals(listOf("pre:a [b]b[/b]", "text: ", "Url:change"), describe("[pre]a [b]b[/b][/pre] [link]change[/link]"))
    }
}
