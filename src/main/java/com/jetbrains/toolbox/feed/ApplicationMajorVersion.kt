/*
 * Represents a serializable major version that is read from "order_value" and an interned name.
 * Ordering, equality and hashing all depend only on order, and the name is used only in toString.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ApplicationMajorVersion(
    @Serializable(with = FeedInterningStringSerializer::class)
    val name: String,
    @SerialName("order_value")
    val order: Int,
) : Comparable<ApplicationMajorVersion> {

    override fun compareTo(other: ApplicationMajorVersion): Int {
        // Returns a negative value when this version comes first. For example, order 3 against
        // order 5 gives -2.
        return order - other.order
    }

    override fun equals(other: Any?): Boolean {
        // Two versions with different names but the same order are equal. This keeps equals
        // consistent with compareTo and hashCode.
        if (other is ApplicationMajorVersion) {
            return order == other.order
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        return order.hashCode()
    }

    override fun toString(): String {
        return "MajorVersion: $name"
    }
}
