/*
 * Registers licensing singletons with Koin: a feed-based component bound to
 * LicenseInfoProviderComponent, and a provider built from all registered components plus a cache.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import org.koin.dsl.bind
import org.koin.dsl.module

val licenseModule = module {
	single {
		// The feed provider reads the available-tool state.
		FeedLicenseInfoProvider(get<AvailableToolProvider>().state, get())
	} bind LicenseInfoProviderComponent::class

	single {
		// getAll() gathers every binding of the parameter's type; the cache persists source-keyed
		// license lists to licenses.json, starting from an empty map.
		LicenseInfoProviderImpl(
			getAll(),
			get<CacheManagerFactory>().create<Map<LicenseSource, List<LicenseInfo>>>("licenses.json", MapSerializer(LicenseSource.serializer(), ListSerializer(LicenseInfo.serializer())), emptyMap()),
			get(),
			get()
		)
	} bind LicenseInfoProvider::class
}
