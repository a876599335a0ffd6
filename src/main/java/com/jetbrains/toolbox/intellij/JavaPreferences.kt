/*
 * Stores, reads and removes strings in the current user's Java preferences beneath a jetbrains
 * root node, mapping a dotted path to nested lowercase child nodes. The encoded variants use a
 * fixed internal path, and each write XORs the value with a repeating key before Base64-encoding
 * it. Writes and removals flush at once so changes persist.
 */
package com.jetbrains.toolbox.intellij

import java.util.Base64
import java.util.Locale
import java.util.StringTokenizer
import java.util.prefs.Preferences
import kotlin.collections.asSequence
import kotlin.sequences.flatMap
import kotlin.text.Charsets

/**
 * Access to JetBrains Java preferences, including XOR-encoded values.
 */
object JavaPreferences {
    private const val userIdKeyName = "user" + "id"
    private val idTokenKeyName = "i" + "d"+ "to" + "k" + "en"

    fun getUserIdKeyName(): String {
        return userIdKeyName
    }

    fun getIdTokenKeyName(): String {
        return idTokenKeyName
    }

    private val path = listOf("j", "e", "t", "pr", "o", "file").joinToString("")

    // XOR key for encoded preference values
    private val bytes =
        sequenceOf("The", " ", "Drive", " ", "to", " ", "Develop.")
            .flatMap { it.toByteArray().asSequence() }

    /**
     * Any exception, such as from a null key or value, is swallowed, so callers get no signal that
     * nothing was stored.
     */
    fun write(path: String, key: String?, value: String?) {
        try {
            val prefs = node(path)
            prefs.put(key, value)
            prefs.flush()
        } catch (e: Exception) {
            // failures to store the preference are ignored
        }
    }

    fun read(path: String, key: String): String? {
        val prefs = node(path)
        return prefs.get(key, null)
    }

    fun remove(path: String, key: String?) {
        val prefs = node(path)
        prefs.remove(key)
        prefs.flush()
    }

    /**
     * Each dot-separated segment becomes a lowercase child node, so the path "a.B" resolves to
     * jetbrains/a/b.
     */
    private fun node(path: String): Preferences {
        val leaf = "jetbrains"
        val base = Preferences.userRoot().node(leaf)
        return StringTokenizer(path, ".").asSequence()
            .fold(base) { acc, value -> acc.node((value as String).lowercase()) }

    }

    fun removeEncodedJavaPreference(key: String?) {
        remove(path, key)
    }

    fun writeEncodedJavaPreference(key: String?, value: String) {

        // Value byte i is XOR-ed with key byte i modulo the key length, so the key wraps around
        // for longer values; Base64 then keeps the result a printable string.
        write(
            path = path,
            key = key,
            value = value
                .toByteArray()
                .mapIndexed { index, byte -> (byte.toInt() xor bytes.elementAt(index % bytes.count()).toInt()).toByte() }
                .toByteArray()
                .let { encoded -> Base64.getEncoder().encode(encoded) }
                .toString(Charsets.UTF_8),
            )
    }
}
