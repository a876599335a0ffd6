/*
 * Gives each plugin its own secret store on top of one shared keychain by rewriting every key into
 * a plugin-specific keychain entry. Reads, writes and clears all pass through the same derived
 * key, so a plugin only ever reaches entries built from its own id. Clearing writes an empty
 * string instead of deleting the entry.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.api.core.PluginSecretStore
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.security.sha256base64

class PluginSecretStoreProviderImpl(private val keychain: Keychain) : PluginSecretStoreProvider {

  override fun forPlugin(pluginId: PluginId): PluginSecretStore = PluginSecretStoreImpl(keychain, pluginId.id)

  private class PluginSecretStoreImpl(
    private val keychain: Keychain,
    private val pluginId: String
  ) : PluginSecretStore {

    /**
     * Derived from the plugin id and appended to every keychain key of this plugin
     */
    private val salt: String = sha256base64(pluginId)

    // For plugin id "p" and key "token" the entry is "p-token-" followed by the SHA-256 base64
    // hash of "p".
    private fun getEffectiveKey(key: String) = "$pluginId-$key-$salt"

    override fun get(key: String): String? {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.get' can't be empty" }
      return keychain.fetchFromKeychainBlocking(getEffectiveKey(key))?.nullIfEmpty
    }

    override fun set(key: String, value: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.set' can't be empty" }
      // Empty values are rejected because an empty string is what clear writes, so a set value
      // could not be told apart from a cleared one.
      require(value.isNotEmpty()) { "'value' in 'PluginSecretStore.set' can't be empty" }
      keychain.writeToKeychainBlocking(getEffectiveKey(key), value)
    }

    override fun clear(key: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.clear' can't be empty" }
      keychain.writeToKeychainBlocking(getEffectiveKey(key), "")
    }

  }

}
