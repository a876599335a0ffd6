/*
 * Each provider receives the same stored list through tryLoadAccounts before the save watcher is
 * launched, so what was loaded is already in the providers' account flows when the watcher first
 * reads them. After that, any change to any provider's accounts rewrites the whole registry with
 * every provider's accounts together. Sign-in events from all providers are merged into one
 * stream, and URIs are routed to the providers.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.jsonx
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Holds every account provider, hands each of them the accounts stored in [registryPath] at start
 * and writes the accounts back whenever one signs in or out. Tokens stay in the keychain.
 */
class AccountManagerImpl(
    private val registryPath: Path?,
    accountProviders: List<AccountProvider<*>>,
    coroutineScope: CoroutineScope,
    private val fileSystem: FileSystem,
) : AccountManager {
    /**
     * The cast lets providers of different account types be handled through one list. Each
     * provider is given the whole stored list, which may mix account types.
     */
    @Suppress("UNCHECKED_CAST")
    override val providers: List<AccountProvider<Account>> = accountProviders as List<AccountProvider<Account>>

    /**
     * Eagerly starts collecting the providers' events at once. Events that arrive while no one is
     * subscribed are not replayed later.
     */
    override val authEvent: SharedFlow<AuthEvent> =
        providers.map { it.authEvent }.merge().shareIn(coroutineScope, SharingStarted.Eagerly)

    init {
        val stored = load()
        providers.forEach { it.tryLoadAccounts(stored) }
        coroutineScope.launch {
            // The combined value is all providers' accounts in provider order. drop(1) skips the
            // first combined value, which holds the state just loaded, so the file is not
            // rewritten at start with what was read from it.
            combine(providers.map { it.accounts }) { lists -> lists.flatMap { it } }
                .drop(1)
                .collect { save(it) }
        }
    }

    override fun canHandle(uri: URI): Boolean = providers.any { it.canHandle(uri) }

    /**
     * The first provider that accepts the URI handles it. If none accepts it, nothing happens.
     */
    override suspend fun handle(uri: URI) {
        providers.firstOrNull { it.canHandle(uri) }?.handle(uri)
    }

    private fun load(): List<Account> {
        val path = registryPath ?: return emptyList()
        return try {
            // A missing file means no accounts yet, not an error.
            if (!fileSystem.exists(path)) emptyList()
            else jsonx.decodeFromString(AccountsJson.serializer(), fileSystem.read(path) { readUtf8() }).accounts
        } catch (e: Exception) {
            // A corrupt file yields no accounts. The next save then replaces it with whatever
            // accounts exist at that time.
            Logger.error(e, "Couldn't read the accounts from $path")
            emptyList()
        }
    }

    private fun save(accounts: List<Account>) {
        val path = registryPath ?: return
        try {
            // Creates the registry's folder on first save.
            path.parent?.let { fileSystem.createDirectories(it) }
            fileSystem.write(path) { writeUtf8(jsonx.encodeToString(AccountsJson.serializer(), AccountsJson(accounts))) }
        } catch (e: Exception) {
            // The failure is only logged. The accounts stay in memory, and the next change tries
            // the write again.
            Logger.error(e, "Couldn't write the accounts to $path")
        }
    }
}
