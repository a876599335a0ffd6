/*
 * Pairs a license source with a shared flow of license collections, exposed read-only to
 * subscribers.
 */
package com.jetbrains.toolbox.licensing

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

open class LicenseInfoProviderComponentImpl(override val licenseSource: LicenseSource) : LicenseInfoProviderComponent {
    /**
     * Publicly mutable backing flow; with no replay, an emission reaches only collectors already
     * subscribed.
     */
    val _licenseInfo = MutableSharedFlow<Collection<LicenseInfo>>()
    override val licenseInfo: SharedFlow<Collection<LicenseInfo>> = _licenseInfo.asSharedFlow()
}
