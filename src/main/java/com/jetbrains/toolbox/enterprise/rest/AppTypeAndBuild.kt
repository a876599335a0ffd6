/*
 * Serializable application type and build number, with an optional fullVersion that defaults to
 * null when absent from input.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class AppTypeAndBuild(val appType: ApplicationType, val build: BuildNumber, val fullVersion: String? = null)
