/*
 * Serializable sealed root whose subtypes are told apart by the JSON type field.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
sealed class ServiceV2
