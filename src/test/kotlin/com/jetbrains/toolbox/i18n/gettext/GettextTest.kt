/*
 * Checks Gettext loading of .po sources: plural forms chosen by count, lookups split by msgctxt,
 * untranslated entries falling back to the source text, and several sources merged in order.
 */
package com.jetbrains.toolbox.i18n.gettext

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import okio.Buffer
import okio.source

class GettextTest {
    /**
     * Loads a .po file from the test classpath under po/; the !! fail the test if the resource is
     * missing or load returns null.
     */
    private fun shipped(tag: String) =
        Gettext.load(Locale.forLanguageTag(tag), javaClass.classLoader.getResourceAsStream("po/$tag.po")!!.source())!!

    @Test
    fun `plural forms follow the header's expression`() {
        val ru = shipped("ru")
        // By the expected strings, 1 and 21 take one form, 2, 3 and 22 another, and 5, 11 and 112
        // a third, so the rule looks at more than n == 1. The 3L call checks the Long overload.
        val forms = listOf(1, 2, 5, 11, 21, 22, 112).map { ru.trn("{{count}} core", "{{count}} cores", it, "count" to "$it") }
        assertEquals(listOf("1 ядро", "2 ядра", "5 ядер", "11 ядер", "21 ядро", "22 ядра", "112 ядер"), forms)
        assertEquals("3 ядра", ru.trn("{{count}} core", "{{count}} cores", 3L, "count" to "3"))
        val ja = shipped("ja")
        // For Japanese, a count of 2 still gives the one form shown.
        assertEquals("2 コア", ja.trn("{{count}} core", "{{count}} cores", 2, "count" to "2"))
    }

    @Test
    fun `context tells equal texts apart and untranslated texts stay as written`() {
        val po = """
            msgid ""
            msgstr "Plural-Forms: nplurals=2; plural=(n > 1);\n"

            msgid "Open"
            msgstr "Ouvrir"

            msgctxt "state"
            msgid "Open"
            msgstr "Ouvert"

            msgctxt "files"
            msgid "{{count}} file"
            msgid_plural "{{count}} files"
            msgstr[0] "{{count}} fichier"
            msgstr[1] "{{count}} fichiers"

            msgid "Close"
            msgstr ""
        """.trimIndent()
        // With plural=(n > 1), index 0 covers both 0 and 1, so a count of 0 gets the singular
        // form.
        val fr = Gettext.load(Locale.FRENCH, Buffer().writeUtf8(po))!!
        assertEquals("Ouvrir", fr.tr("Open"))
        assertEquals("Ouvert", fr.trc("state", "Open"))
        // An unknown context does not fall back to the context-free entry; the source text comes
        // back.
        assertEquals("Open", fr.trc("other", "Open"))
        assertEquals("0 fichier", fr.trnc("files", "{{count}} file", "{{count}} files", 0, "count" to "0"))
        assertEquals("2 fichiers", fr.trnc("files", "{{count}} file", "{{count}} files", 2L, "count" to "2"))
        // The plural entry exists only under the files context, so without a context the English
        // plural is used, with the placeholder still filled.
        assertEquals("2 files", fr.trn("{{count}} file", "{{count}} files", 2, "count" to "2"))
        // An empty msgstr counts as untranslated.
        assertEquals("Close", fr.tr("Close"))
        // The fallback translator only fills in {{name}} placeholders.
        assertEquals("Hello Ann", Gettext.fallback.tr("Hello {{name}}", "name" to "Ann"))
    }

    @Test
    fun `a later source overrides an earlier one`() {
        val main = Buffer().writeUtf8("msgid \"Tools\"\nmsgstr \"Werkzeuge\"\n\nmsgid \"Quit\"\nmsgstr \"Beenden\"\n")
        val feed = Buffer().writeUtf8("msgid \"Tools\"\nmsgstr \"Tools\"\n")
        // Sources are read in array order; feed, coming last, wins for Tools, while Quit, found
        // only in main, keeps its translation.
        val de = Gettext.load(Locale.GERMAN, arrayOf(main, feed))!!
        assertEquals("Tools", de.tr("Tools"))
        assertEquals("Beenden", de.tr("Quit"))
    }
}
