/*
 * Serializable response that wraps a list of strings under one data field.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class RepoBranchesResponse(val data: List<String>)
