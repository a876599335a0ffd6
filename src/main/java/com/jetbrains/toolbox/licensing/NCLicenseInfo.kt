/*
 * Non-commercial license record storing only its products; type, activity and expiry are fixed.
 */
package com.jetbrains.toolbox.licensing

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class NCLicenseInfo(
    override val products: List<ToolId>,
) : LicenseInfo {
    /**
     * These getters have no backing fields, so only products is serialized.
     */
    override val type: LicenseType get() = LicenseType.NON_COMMERCIAL
    override val active: Boolean get() = true
    override val validUntil: Instant? get() = null
}
