/*
 * Replaces strings with salted SHA-256 hex digests, so equal inputs give equal tokens across runs.
 * The salt is 32 random bytes, stored once under the user preferences node and loaded lazily on
 * first use. Results are memoized in a concurrent map.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.toolbox.common.extensions.toHex
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.prefs.Preferences
import org.tinylog.kotlin.Logger

/**
 * Handles anonymization for the logging
 */
object FusAnonymizer {

	private val anonymizedCache = ConcurrentHashMap<String, String>()

	private fun hashSha256(salt: ByteArray, data: String): String {

		val md = MessageDigest.getInstance("SHA-256");
		md.update(salt);
		md.update(data.toByteArray())
		return md.digest().toHex()
	}

	private val salt by lazy {
		getOrGenerateSaltFromPrefs()
	}

	private fun getOrGenerateSaltFromPrefs(): ByteArray {
		val prefs = Preferences.userRoot().node("jetbrains")
		val saltKey = "feature_usage_event_log_salt_tba"
		var salt = prefs.getByteArray(saltKey, null)
		if (salt == null) {
			salt = ByteArray(32)
			SecureRandom().nextBytes(salt)
			prefs.putByteArray(saltKey, salt)
			Logger.info("Generating new salt for FUS")
		}
		return salt
	}

	fun anonymize(data: String): String {
		// Blank input is returned unchanged, so it is neither hashed nor cached.
		if (data.isBlank()) return data
		return anonymizedCache.computeIfAbsent(data) {
			hashSha256(salt, it)
		}
	}
}
