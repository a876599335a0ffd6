/*
 * Serializable named IDE release quality that sorts by its integer order.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class IdeVersionQuality(val name: String, val order: Int) : Comparable<IdeVersionQuality> {
    override fun compareTo(other: IdeVersionQuality): Int {
        // The name is ignored, so qualities with equal order compare as 0.
        return order.compareTo(other.order)
    }
}
