/*
 * A HostedProjectSource identified by account ID and instance URL, serialized under the name
 * "space-favorite" instead of its class name.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("space-favorite")
data class SpaceFavoriteProjectSource(
    val accountId: String,
    val instanceUrl: String,
) : HostedProjectSource
