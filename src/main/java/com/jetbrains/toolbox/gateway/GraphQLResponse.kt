/*
 * Holds the data object of a GraphQL response as raw JSON.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class GraphQLResponse(val data: JsonObject)
