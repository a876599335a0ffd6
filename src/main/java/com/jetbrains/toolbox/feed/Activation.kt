/*
 * A serializable feed record holding two string lists, hosts and dominates, each read through
 * FeedInterningStringSerializer and empty when absent from the input. Equality, hashing and the
 * text form are written by hand over both lists, and dominates is used only by these members.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
class Activation (
    val hosts: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
    private val dominates: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList()
) {
    override fun toString(): String = "Activation(hosts=$hosts, dominates=$dominates)"

    override fun hashCode(): Int {
        var result = hosts.hashCode()
        // Combines the two list hashes with the factor 31, so objects that equals treats as equal
        // get equal hashes.
        result = result * 31 + dominates.hashCode()
        return result
    }

    /**
     * Two activations are equal only when both lists hold the same elements in the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Activation) return false
        if (hosts != other.hosts) return false
        if (dominates != other.dominates) return false
        return true
    }
}
