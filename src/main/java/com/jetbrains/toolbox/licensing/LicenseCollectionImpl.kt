/*
 * Holds licenses with a timestamp. Each filter returns a copy that keeps updatedAt, so filters can
 * be chained, and best picks one license in two passes.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.datetime.Instant

data class LicenseCollectionImpl<T : LicenseInfo>(
    override val licenses: List<T> = emptyList(),
    val updatedAt: Instant = Instant.DISTANT_PAST
) : LicenseCollection<T> {

    override fun filter(predicate: (T) -> Boolean): LicenseCollection<T> =
        copy(licenses = licenses.filter(predicate))

    /**
     * Keeps a license if any of its products equals the ToolId built from toolId or equals
     * salesCode; if both are null, the result is an empty collection.
     */
    override fun filter(toolId: String?, salesCode: SalesCode?): LicenseCollection<T> =
        filter { licenseInfo ->
            licenseInfo.products.any { productId ->
                productId == toolId?.let { ToolId(ApplicationType(it)) } ||
                        productId == salesCode
            }
        }

    override fun best(): T? {
        // Returns null when no license is active.
        return licenses
            .filter(LicenseInfo::active)
            .maxOfOrNull { it.type }
            ?.let { bestType ->
                licenses.filter {
                    // A null validUntil counts as DISTANT_FUTURE, so never-expiring licenses win;
                    // among equal dates the first one is kept.
                    it.active && it.type == bestType
                }.maxByOrNull { licenseInfo ->
                    licenseInfo.validUntil ?: Instant.DISTANT_FUTURE
                }
            }
    }
}
