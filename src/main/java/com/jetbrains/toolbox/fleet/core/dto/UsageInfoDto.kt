/*
 * Wraps a list of user records in one object that kotlinx.serialization can encode and decode.
 */
package com.jetbrains.toolbox.fleet.core.dto

import kotlinx.serialization.Serializable

@Serializable
data class UsageInfoDto(
    val users: List<UserInfoDto>
)
