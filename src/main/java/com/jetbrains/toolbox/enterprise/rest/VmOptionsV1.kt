/*
 * Serializable list of VM option strings to add, decoded as empty when the field is absent.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class VmOptionsV1(
  val vmOptionsToAdd: List<String> = emptyList()
)
