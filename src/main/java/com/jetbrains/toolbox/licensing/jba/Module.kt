/*
 * Koin module that provides one shared JBA license info downloader and one shared license info
 * provider.
 */
package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.licensing.LicenseInfoProviderComponent
import org.koin.dsl.bind
import org.koin.dsl.module

val licensesJbaModule = module {
    // The downloader's base URL is read from JetBrainsAccountConfig once, when this singleton is
    // first created.
    single { JBALicenseInfoDownloader(get(), get<JetBrainsAccountConfig>().jbaAssetsUrl) }
    // bind also registers this singleton as LicenseInfoProviderComponent, so lookups by that type
    // get the same instance.
    single { JBALicenseInfoProvider(get(), get(), get(), get(), get()) } bind LicenseInfoProviderComponent::class
}
