/*
 * Turns the connection-string cache into autocompletion entries, keyed as the cache keys them, and
 * removes entries from that same cache on request.
 */
package com.jetbrains.toolbox.gateway.ssh.autocompletion

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.ssh.SshConnectionStringCache
import com.jetbrains.toolbox.i18n.trl

/**
 * Suggests the connection strings entered before; the user may delete them.
 */
class SshCacheAutocompletionProvider(private val cache: SshConnectionStringCache) : SshAutocompletionProvider {
  override val name: LocalizableString = trl("Recent connections")

  override fun canDelete(): Boolean = true

  override fun delete(key: String) = cache.delete(key)

  /**
   * Read anew from the cache on every access; the callback attached to each entry is empty.
   */
  override val autocompletions: Map<String, AutocompletionData>
    get() = cache.get().mapValues { (_, endpoint) -> AutocompletionData(endpoint) { } }
}
