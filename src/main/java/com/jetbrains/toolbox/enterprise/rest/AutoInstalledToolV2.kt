/*
 * Serializable value pairing an application type with a build number, compared by both fields.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class AutoInstalledToolV2(
    val appType: ApplicationType,
    val build: BuildNumber,
)
