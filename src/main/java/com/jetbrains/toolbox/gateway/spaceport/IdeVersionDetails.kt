/*
 * Serializable record pairing an IDE version and build string with a Quality value.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class IdeVersionDetails(val version: String, val build: String, val quality: Quality)
