/*
 * Holds a template id and a list of RepoWithBranch branch overrides as a kotlinx-serializable
 * value; decoding needs both fields.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class WarmupsRequest(val templateId: String, val branchOverrides: List<RepoWithBranch>)
