package com.jetbrains.toolbox.licensing

/**
 * A collection that represents a set of licenses
 */
interface LicenseCollection<T : LicenseInfo> {
    /**
     * List of licenses
     */
    val licenses: Collection<T>

    /**
     * Filters the collection using the specified predicate
     */
    fun filter(predicate: (T) -> Boolean): LicenseCollection<T>

    /**
     * Filters the collection using the specified toolId and salesCode
     */
    fun filter(toolId: String? = null, salesCode: SalesCode? = null): LicenseCollection<T>

    /**
     * Get the best active license;
     * the rules for best license are as follows:
     * * choose the highest license type among the active licenses
     * * the longest valid license within that type (licenses without an expiry date always go first)
     */
    fun best(): T?
}
