/*
 * Declares the Koin wiring for Space accounts, each entry a single instance per container. Tokens
 * are stored through a keychain-backed auth manager registered under the "space" qualifier, which
 * refreshes them with SpaceTokenRefresher. The account provider wraps that manager in a
 * CachingAuthManager. The Space AuthInterceptor is then taken from the provider, so the provider
 * must be resolvable before the interceptor is.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.services.SpaceInstanceVerifier
import com.jetbrains.toolbox.services.SpaceServiceGeneratorImpl
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsSpaceModule = module {
    // The handler is also resolvable as a ProtocolHandler.
    single { SpaceLoginProtocolHandler(get<ServiceManager>()) } bind ProtocolHandler::class
    single { SpaceDetailsProvider }
    single { SpaceInstanceVerifier(get(), get()) }
    // The binds clause makes one shared instance answer lookups for both generator interfaces.
    single { SpaceServiceGeneratorImpl(get(), get(), get(), get()) } binds arrayOf(SpaceServiceGenerator::class, ServiceGenerator::class)
    // Lookups must pass named("space"); a plain AuthManager lookup does not match this entry.
    single<AuthManager<SpaceAccount, OAuthSecureToken>>(named("space")) {
        KeychainAuthManager(
            "Space",
            keychain = get<Keychain>(),
            tokenRefresher = SpaceTokenRefresher(
                downloadManager = get<BasicDownloadManager>(),
                clock = get()
            ),
            tokenSerializer = OAuthSecureToken.serializer(),
            clock = get(),
        )
    }
    single {
        // The caching manager and the provider receive the same container CoroutineScope, and
        // refreshOnFirstGet is passed as false.
        SpaceAccountProviderImpl(
            clientProvider = get<ClientProvider>(),
            downloadManager = get<BasicDownloadManager>(),
            clock = get(),
            spaceDetailsProvider = get<SpaceDetailsProvider>(),
            applicationsRefresher = get<ApplicationsRefresher>(),
            authManager = CachingAuthManager(
                origin = get<AuthManager<SpaceAccount, OAuthSecureToken>>(named("space")),
                refreshOnFirstGet = false,
                coroutineScope = get<CoroutineScope>(),
            ),
            coroutineScope = get<CoroutineScope>(),
        )
    } binds arrayOf(
        SpaceAccountProvider::class,
        AccountProvider::class
    )
    single<AuthInterceptor>(named("space")) {
        // Resolving this interceptor creates the account provider if it does not exist yet, and
        // the bind also exposes it unqualified.
        get<SpaceAccountProvider>().interceptor
    } bind AuthInterceptor::class
}
