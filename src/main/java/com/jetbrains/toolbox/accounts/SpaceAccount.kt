/*
 * A team-instance account as kept in the registry. Its id and display values are derived from the
 * stored fields rather than stored themselves.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An account on a team-collaboration instance; its id is the username on that instance's host.
 */
@Serializable
@SerialName("space")
data class SpaceAccount(
    val firstName: String,
    val lastName: String,
    val username: String,
    val organizationName: String,
    val organizationLogo: DataUrl? = null,
    val instanceUrl: String,
    @Serializable(with = InstantAsEpochSecondsSerializer::class) val lastRefreshedAt: Instant? = null,
    @Serializable(with = DurationAsWholeSecondsSerializer::class) override val refreshExpiresIn: Duration? = null,
) : Account() {
    /**
     * Gives the instance URL's host without scheme, port or path. If the URL does not parse or has
     * no host, the whole string is used.
     */
    val domain: String get() = instanceUrl.toUriOrNull()?.host ?: instanceUrl

    /**
     * This is a getter with no backing field, so it is not serialized and is recomputed from
     * username and domain. For example, username "dev" and host "h" give "dev@h".
     */
    override val id: String get() = "$username@$domain"

    /**
     * trim drops the joining space when one part is empty, so "" and "X" give "X".
     */
    val fullName: String get() = "$firstName $lastName".trim()
}
