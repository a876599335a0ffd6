/*
 * Singleton ServiceV2 subtype with no fields.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded polymorphically under the name "unknown".
 */
@Serializable
@SerialName("unknown")
data object UnknownServiceV2 : ServiceV2()
