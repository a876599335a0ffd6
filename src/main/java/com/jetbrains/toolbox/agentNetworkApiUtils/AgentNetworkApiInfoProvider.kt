/*
 * Declares the source of the current API version and the minimal version, plus a serializable
 * version value. Ordering looks only at the number, while equality also checks the date and agent
 * version.
 */
package com.jetbrains.toolbox.agentNetworkApiUtils

import kotlinx.serialization.Serializable

interface AgentNetworkApiInfoProvider {
    @Serializable
    data class VersionNumber(val number: Int, private val date: String, val agentVersion: String? = null) : Comparable<VersionNumber> {
        /**
         * A null agentVersion prints as the text "null".
         */
        fun toUserFriendlyString() = "${number}-${date}-${agentVersion}"

        /**
         * Because date and agentVersion are ignored, versions (0, "a") and (0, "b") compare as 0
         * yet are not equal.
         */
        override fun compareTo(other: VersionNumber): Int {
            return number.compareTo(other.number)
        }

        override fun equals(other: Any?): Boolean {
            if (other !is VersionNumber) return false
            return (other.number == number && other.date == date && other.agentVersion == agentVersion)
        }

        /**
         * Folds all three fields that equals checks into the hash; a null agentVersion adds 0.
         */
        override fun hashCode(): Int {
            var result = number
            result = 31 * result + date.hashCode()
            result = 31 * result + (agentVersion?.hashCode() ?: 0)
            return result
        }
    }

    val version: VersionNumber

    val minimalVersion: VersionNumber
}
