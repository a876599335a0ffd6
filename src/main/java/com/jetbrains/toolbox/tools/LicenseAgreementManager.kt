package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.LicenseAgreement

/**
 * Interface for managing license agreements for tools.
 * Provides functionality to check and record license acceptance status.
 */
interface LicenseAgreementManager {
    /**
     * Checks if the specified license agreement has been accepted.
     *
     * @param licenseAgreement The [LicenseAgreement] to check.
     * @return True if the agreement has been accepted, false otherwise.
     */
    fun isAccepted(licenseAgreement: LicenseAgreement): Boolean

    /**
     * Records acceptance of the specified license agreement.
     *
     * @param licenseAgreement The [LicenseAgreement] to accept.
     */
    fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement): Unit
}
