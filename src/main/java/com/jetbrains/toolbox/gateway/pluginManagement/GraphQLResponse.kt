/*
 * Serializable wrapper that keeps only a GraphQL reply's data object as raw JSON.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class GraphQLResponse(
  val data: JsonObject
)
