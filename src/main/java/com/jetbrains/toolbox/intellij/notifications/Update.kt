/*
 * Serializable record pairing a build number with its version string.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

@Serializable
data class Update(
    val build: BuildNumber,
    val version: String,
)
