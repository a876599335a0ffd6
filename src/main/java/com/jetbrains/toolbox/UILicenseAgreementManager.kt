/*
 * Asks for acceptance of a license agreement. It switches the shared modal state to
 * LicenseAgreement, suspends until the state is Normal again, and then reports whether the
 * agreement is now recorded as accepted.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

class UILicenseAgreementManager(private val uiGlobalState: UIGlobalState,
                                private val licenseAgreementManager: LicenseAgreementManager) {
    
    suspend fun acceptLicenseAgreement(name: String, licenseAgreement: LicenseAgreement?): Boolean {
        // A missing agreement or one that is already accepted returns true at once, without
        // showing any modal.
        if (licenseAgreement == null) return true

        if (licenseAgreementManager.isAccepted(licenseAgreement)) return true

        // If another modal is open, the state is left unchanged. The wait below then lasts until
        // that modal closes, and no license prompt is shown.
        uiGlobalState.updateState {
            if (it is UIModalState.Normal) {
                UIModalState.LicenseAgreement(licenseAgreement, name)
            } else {
                it
            }
        }

        // Suspend until the modal state returns to Normal
        uiGlobalState.state.takeWhile { it !is UIModalState.Normal }.collect()

        // This is checked again because the modal returning to Normal does not tell whether the
        // agreement was accepted.
        return licenseAgreementManager.isAccepted(licenseAgreement)
    }
}
