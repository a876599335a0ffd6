/*
 * Registers enterprise account authentication with Koin. A keychain-backed auth manager under the
 * "enterprise" qualifier is wrapped first in caching and then in an override layer built from the
 * enterprise config. That wrapped manager, named "enterprise-overridden", feeds both the account
 * provider and the token refresh scheduler. The second module looks up the "enterprise" qualifier,
 * so it resolves only when the first module is loaded as well.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.TokenRefreshScheduler
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.AuthInterceptor

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsEnterpriseKeychainAuthManagerModule = module {
    single<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise")) {
        KeychainAuthManager(
            "Enterprise",
            get(),
            ToolboxEnterpriseTokenRefresher(get(), get()),
            OAuthSecureToken.serializer(),
            get()
        )
    }
}

val accountsEnterpriseModule = module {
    single<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise-overridden")) {
        OverriddenAuthManager(get<EnterpriseConfigManager>().config, CachingAuthManager(get<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise")), true, get()), get())
    }
    single {
        // Binding both interfaces makes a lookup of either type return this one provider instance.
        ToolboxEnterpriseAccountProviderImpl(get(), get(), get(), get(), get<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise-overridden")), get())
    } binds arrayOf(ToolboxEnterpriseAccountProvider::class, AccountProvider::class)
    single<AuthInterceptor>(named("enterprise")) {
        get<ToolboxEnterpriseAccountProvider>().interceptor
    } bind AuthInterceptor::class
    // createdAtStart builds the scheduler as soon as Koin starts, without waiting for a lookup.
    single(named("enterprise"), createdAtStart = true) {
        TokenRefreshScheduler(get<ToolboxEnterpriseAccountProvider>(), get<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise-overridden")), get(), get())
    }
}
