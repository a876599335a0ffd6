/*
 * A signed-in vendor account as stored in the accounts registry. The "jba" serial name tells it
 * apart from other Account kinds in the stored list, and both times are kept as whole seconds.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and email are required. Every other field has a default, so entries that lack them still
 * decode.
 */
@Serializable
@SerialName("jba")
data class JetBrainsAccount(
    override val id: String,
    val fullName: String = "",
    val jbaLogin: String? = null,
    override val email: String,
    val linkedEmails: List<String> = emptyList(),
    val userpicUrl: String? = null,
    @Serializable(with = InstantAsEpochSecondsSerializer::class) val lastRefreshedAt: Instant? = null,
    @Serializable(with = DurationAsWholeSecondsSerializer::class) override val refreshExpiresIn: Duration? = null,
) : Account(), AccountWithEmail
