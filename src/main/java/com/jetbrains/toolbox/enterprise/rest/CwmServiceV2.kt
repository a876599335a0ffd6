/*
 * ServiceV2 subtype holding a private url; its serial name "cwm" identifies it polymorphically.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("cwm")
data class CwmServiceV2(
    private val url: String
) : ServiceV2()
