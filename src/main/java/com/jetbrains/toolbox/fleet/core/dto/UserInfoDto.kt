/*
 * Serializable record of one user: name, first and last seen times as Long values, and a gone
 * flag.
 */
package com.jetbrains.toolbox.fleet.core.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserInfoDto(
    val name: String,
    val firstSeenUTC: Long,
    val lastSeenUTC: Long,
    val gone: Boolean
)
