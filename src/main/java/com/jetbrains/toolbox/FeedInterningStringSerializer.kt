/*
 * Decodes strings and returns one shared instance for equal values, so repeated feed strings can
 * reuse a single object. Lookups go through a weak map, so cached strings can still be
 * garbage-collected. Encoding writes the value unchanged.
 */
package com.jetbrains.toolbox

import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FeedInterningStringSerializer : KSerializer<String> {
    private val weakInterningMap = WeakHashMap<String, WeakReference<String>>()

    /**
     * This flag is read without a lock on every decode, and when it is false, decoded strings are
     * returned as they are.
     */
    @Volatile
    private var useInterning = true

    override val descriptor: SerialDescriptor = String.serializer().descriptor

    override fun deserialize(decoder: Decoder): String {
        val baseString = decoder.decodeString()
        if (!useInterning) {
            return baseString
        }
        return intern(baseString)
    }

    private fun intern(s: String): String {
        // The lock is needed because WeakHashMap is not thread-safe.
        synchronized(weakInterningMap) {
            // The first string seen is stored behind a weak reference, and later equal strings get
            // that instance; if the reference has been cleared, the caller's own string is
            // returned.
            return weakInterningMap.computeIfAbsent(s) { WeakReference(it) }.get() ?: s
        }
    }

    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }
}
