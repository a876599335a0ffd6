package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.settings.Storage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Implementation of the [LicenseAgreementManager] interface that manages license agreements for tools.
 *
 * @property storage The storage holding the hashes of accepted license agreements.
 */
class LicenseAgreementManagerImpl(
    private val storage: MutableStateFlow<Storage>
) : LicenseAgreementManager {

    override fun isAccepted(licenseAgreement: LicenseAgreement): Boolean {
        // Acceptance is matched by content hash, so any change to the HTML text requires accepting
        // again.
        return storage.value.acceptedLicenseAgreementHashes.contains(licenseAgreement.sha256)
    }

    override fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
        // update may rerun this block on concurrent changes, so it only computes and returns the
        // new Storage.
        storage.update {
            val sha256 = licenseAgreement.sha256
            // A known hash is skipped, so it is never stored twice and the storage stays
            // unchanged.
            if (!it.acceptedLicenseAgreementHashes.contains(sha256)) {
                it.copy(acceptedLicenseAgreementHashes = it.acceptedLicenseAgreementHashes + sha256)
            } else {
                it
            }
        }
    }

    /**
     * The SHA-256 hash of the license agreement's HTML content,
     * as a hexadecimal string.
     */
    private val LicenseAgreement.sha256: String
        get() = fullHtml.toByteArray(Charsets.UTF_8).sha256().toHex()
}
