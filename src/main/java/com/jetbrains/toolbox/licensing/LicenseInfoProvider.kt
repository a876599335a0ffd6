package com.jetbrains.toolbox.licensing

import kotlinx.coroutines.flow.StateFlow

/**
 * Component that exposes the available licenses
 */
interface LicenseInfoProvider {
    /**
     * The current [LicenseCollection]
     */
    val licenseCollection: StateFlow<LicenseCollection<LicenseInfo>>
}
