/*
 * Koin wiring for JetBrains Account. One module builds the config, the account provider and its
 * request interceptor. A second module supplies the keychain-backed auth manager under the "jba"
 * qualifier, and the provider's lookup of that named manager fails unless a loaded module provides
 * it.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.network.AuthInterceptor
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsJbaModule = module {
    single { JetBrainsAccountConfig(get(), get(), get()) }

    single<JetBrainsAccountProvider> {
        // The named auth manager is wrapped in CachingAuthManager with refreshOnFirstGet off. The
        // positional get() calls are resolved by type, so each must match its constructor
        // parameter.
        JetBrainsAccountProviderImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            CachingAuthManager(get<AuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>>(named("jba")), refreshOnFirstGet = false, get()),
            get()

        )
    }.binds(arrayOf(JetBrainsAccountProvider::class, AccountProvider::class))

    // Exposes the provider's interceptor both under the "jba" name and as a plain AuthInterceptor
    // binding.
    single<AuthInterceptor>(named("jba")) { get<JetBrainsAccountProvider>().interceptor }.bind(AuthInterceptor::class)
}

val accountsJbaKeychainAuthManagerModule = module {
    single<AuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>>(named("jba")) {
        // The refresher is built inline rather than registered in Koin, so its only instance lives
        // inside this auth manager.
        KeychainAuthManager(
            serviceId = "JetBrains Account",
            keychain = get(),
            tokenRefresher = JetBrainsAccountTokenRefresher(get(), get(), get()),
            tokenSerializer = JetBrainsAccountSecureToken.serializer(),
            clock = get()
        )
    }
}
