/*
 * A serializable feed record wrapping an ordered list of install steps, empty by default. Its
 * equality and hash depend only on that list.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
class AdditionalInstallAction (
    val steps: List<AdditionalInstallStep> = emptyList()
) {
    override fun toString(): String = "AdditionalInstallAction(steps=$steps)"

    /**
     * Delegating to the list hash keeps hashing consistent with equals, which compares only steps.
     */
    override fun hashCode(): Int = steps.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdditionalInstallAction) return false
        if (steps != other.steps) return false
        return true
    }
}
