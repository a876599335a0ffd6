/*
 * Holds one snapshot of an environment's network usage: current down and up rates as Doubles and
 * cumulative byte totals as Longs, with hand-written toString, hashCode and equals over all four
 * fields.
 */
package com.jetbrains.toolbox.viewmodel

class RemoteEnvironmentBandwidthUsageViewState(
    val downSpeedBytes: Double,
    val upSpeedBytes: Double,
    val downBytesTotal: Long,
    val upBytesTotal: Long,
) {
    override fun toString(): String {
        return "RemoteEnvironmentBandwidthUsageViewState(downSpeedBytes=$downSpeedBytes, upSpeedBytes=$upSpeedBytes, downBytesTotal=$downBytesTotal, upBytesTotal=$upBytesTotal)"
    }

    override fun hashCode(): Int {
        var result = downSpeedBytes.hashCode()
        result = result * 31 + upSpeedBytes.hashCode()
        result = result * 31 + downBytesTotal.hashCode()
        result = result * 31 + upBytesTotal.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteEnvironmentBandwidthUsageViewState) return false

        // The speeds are compared with compareTo rather than ==, matching Double.hashCode: NaN
        // equals NaN, while 0.0 and -0.0 count as different.
        if (downSpeedBytes.compareTo(other.downSpeedBytes) != 0) return false
        if (upSpeedBytes.compareTo(other.upSpeedBytes) != 0) return false
        if (downBytesTotal != other.downBytesTotal) return false
        if (upBytesTotal != other.upBytesTotal) return false

        return true
    }
}
