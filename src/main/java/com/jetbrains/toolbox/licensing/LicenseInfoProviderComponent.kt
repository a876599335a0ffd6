package com.jetbrains.toolbox.licensing

import kotlinx.coroutines.flow.SharedFlow

/**
 * Component that exposes info about current account license
 */
interface LicenseInfoProviderComponent {
    /**
     * An identifier for the component that provides the license
     */
    val licenseSource: LicenseSource

    /**
     * Get an updatable flow with license, whenever the underlying license source renews or changes the current license
     */
    val licenseInfo: SharedFlow<Collection<LicenseInfo>?>
}
