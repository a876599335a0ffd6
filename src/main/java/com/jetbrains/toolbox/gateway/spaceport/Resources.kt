/*
 * Serializable set of three integer resource amounts, each named with its unit: milliCpus,
 * memoryMb, volumeGb.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Resources(
    val milliCpus: Int,
    val memoryMb: Int,
    val volumeGb: Int,
)
