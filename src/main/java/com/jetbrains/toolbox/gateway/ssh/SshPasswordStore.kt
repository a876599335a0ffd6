package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Service for storing SSH passwords in the system keychain.
 *
 * Each DevEnvironment stores a map of userHost -> password in a single keychain entry.
 *
 * Format: JSON map: {"alice@dev.example.com": "pass1", "bob@dev.example.com": "pass2"}
 */
class SshPasswordStore(private val keychain: Keychain) {
    /**
     * One flow per environment, created on first use; its value tracks whether the environment's
     * keychain entry is non-empty.
     */
    private val stateMap = ConcurrentHashMap<DevEnvironmentId, MutableStateFlow<Boolean>>()

    /**
     * Constructs the keychain key for a DevEnvironment.
     */
    private fun getPasswordKey(devEnvironmentId: DevEnvironmentId): String =
        "${KEYCHAIN_PREFIX}_PASSWORD_${devEnvironmentId.providerId}_${devEnvironmentId.environmentId}"

    /**
     * Retrieves all passwords for a DevEnvironment from the keychain.
     * Returns null if no passwords are stored or if decoding fails.
     */
    private fun getKeychainValue(devEnvironmentId: DevEnvironmentId): Map<String, String>? {
        val key = getPasswordKey(devEnvironmentId)
        // An empty string counts as no entry, because forgetPassword clears the entry by writing
        // "" rather than deleting it.
        val storedValue = keychain.fetchFromKeychainBlocking(key)?.nullIfEmpty ?: return null

        return try {
            Json.decodeFromString<Map<String, String>>(storedValue)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The first access reads the keychain to seed the flow's initial value.
     */
    private fun getMutableState(devEnvironmentId: DevEnvironmentId): MutableStateFlow<Boolean> =
        stateMap.getOrPut(devEnvironmentId) { MutableStateFlow(containsPassword(devEnvironmentId)) }

    /**
     * Gets the stored password for a DevEnvironment and owner.
     * Returns null if no password is stored.
     */
    fun getPassword(devEnvironmentId: DevEnvironmentId, userHost: String): String? {
        return getKeychainValue(devEnvironmentId)?.get(userHost)
    }

    /**
     * Stores a password for a DevEnvironment and owner.
     * If a password already exists for this owner, it will be replaced.
     */
    fun storePassword(devEnvironmentId: DevEnvironmentId, userHost: String, password: String) {
        val key = getPasswordKey(devEnvironmentId)
        val existingPasswords = getKeychainValue(devEnvironmentId)
        // plus replaces any earlier password for the same userHost. If the stored entry can't be
        // decoded, only the new pair is written and the old contents are lost.
        val newPasswords = existingPasswords?.plus(userHost to password) ?: mapOf(userHost to password)

        val encodedPasswords = Json.encodeToString(newPasswords)
        keychain.writeToKeychainBlocking(key, encodedPasswords)
        // The state is updated only after the keychain write returns.
        getMutableState(devEnvironmentId).value = true
    }

    /**
     * Removes all stored passwords for a DevEnvironment by clearing its keychain entry.
     */
    fun forgetPassword(devEnvironmentId: DevEnvironmentId) {
        val key = getPasswordKey(devEnvironmentId)
        keychain.writeToKeychainBlocking(key, "")
        getMutableState(devEnvironmentId).value = false
    }

    /**
     * Checks if a password is stored for a DevEnvironment.
     */
    fun containsPassword(devEnvironmentId: DevEnvironmentId): Boolean {
        val key = getPasswordKey(devEnvironmentId)
        // The entry is not decoded, so any non-empty value counts as stored.
        return keychain.fetchFromKeychainBlocking(key)?.nullIfEmpty != null
    }

    fun getState(devEnvironmentId: DevEnvironmentId): StateFlow<Boolean> =
        getMutableState(devEnvironmentId).asStateFlow()

    companion object {
        // Example key: GATEWAY_SSH_PASSWORD_<providerId>_<environmentId>.
        private const val KEYCHAIN_PREFIX = "GATEWAY_SSH"
    }
}
