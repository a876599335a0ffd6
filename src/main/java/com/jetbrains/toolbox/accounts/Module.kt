/*
 * Koin modules that wire up the keychain and account management. The keychain singleton picks a
 * storage backend from the toolbox data folder and the stored preference. It then writes the
 * chosen backend's name back into settings, so later resolutions start from it. Account code
 * resolves the accounts.json path through the "accounts" qualifier. The account manager is also
 * exposed as a ProtocolHandler. accountsModule combines these lazy definitions with one singleton
 * that is built as soon as Koin starts.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.StorageManager

import kotlinx.coroutines.flow.update

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val keychainModule = module {
    single<Keychain> {
        val storageManager: StorageManager = get()
        val backend = selectBackend(
            toolboxDataLocation = get<WellKnownPaths>().toolboxDataLocation.toFile(),
            preferredKeychain = storageManager.storage.value.preferredKeychain,
        )
        // Saves the selected backend's name as the preference, which the next selectBackend call
        // reads back.
        storageManager.storage.update { it.copy(preferredKeychain = backend.name) }
        KeychainImpl(
            backend,
            coroutineScope = get()
        )
    }
}

private val lazyAccountsModule = module {
    includes(keychainModule)

    single(named("accounts")) { get<WellKnownPaths>().toolboxDataLocation / "accounts.json" }

    factory { SecurityCodeProvider() }
    factory { ClientProvider(get(), get()) }
    single<AccountManager> {
        AccountManagerImpl(
            registryPath = getOrNull(named("accounts")),
            accountProviders = getAll(),
            coroutineScope = get(),
            fileSystem = get()
        )
    }.bind<ProtocolHandler>()
}

private val eagerAccountsModule = module {
    // createdAtStart builds this when the container starts, rather than on first request; Koin
    // resolves all eight arguments by type.
    single(createdAtStart = true) {
        AccountStatsAndNotifications(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
}

val accountsModule = module {
    includes(lazyAccountsModule)
    includes(eagerAccountsModule)
}
