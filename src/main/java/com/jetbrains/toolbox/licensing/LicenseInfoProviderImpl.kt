package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.manager.CacheManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * Joins the licences of every component into one collection. Each component's last answer is kept
 * in the cache (licenses.json), so licences show at start before any source has answered again.
 */
class LicenseInfoProviderImpl(
    components: List<LicenseInfoProviderComponent>,
    private val cacheManager: CacheManager<Map<LicenseSource, List<LicenseInfo>>>,
    coroutineScope: CoroutineScope,
    private val clock: Clock,
) : LicenseInfoProvider {
    private val _licenseCollection = MutableStateFlow<LicenseCollection<LicenseInfo>>(
        LicenseCollectionImpl(cacheManager.cache.value.values.flatten())
    )
    override val licenseCollection: StateFlow<LicenseCollection<LicenseInfo>> = _licenseCollection.asStateFlow()

    init {
        components.forEach { component ->
            coroutineScope.launch {
                component.licenseInfo.collect { licenses ->
                    cacheManager.cache.update { it + (component.licenseSource to licenses.orEmpty().toList()) }
                    _licenseCollection.value = LicenseCollectionImpl(cacheManager.cache.value.values.flatten(), clock.now())
                }
            }
        }
    }
}
