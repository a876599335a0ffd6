/*
 * ServiceV2 subtype with a public url, identified by serial name "data-collection" when
 * polymorphic.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("data-collection")
data class DataCollectionServiceV2(
    val url: String,
) : ServiceV2()
