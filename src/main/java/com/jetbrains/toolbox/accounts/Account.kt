/*
 * Base of serializable accounts; expired is true only when refreshExpiresIn is exactly zero, and
 * false when it is null.
 */
package com.jetbrains.toolbox.accounts

import kotlin.time.Duration
import kotlinx.serialization.Serializable

@Serializable
sealed class Account {
    abstract val id: String

    abstract val refreshExpiresIn: Duration?

    val expired get() = refreshExpiresIn?.let { it == Duration.ZERO } ?: false
}
