package com.jetbrains.toolbox.accounts

/**
 * Outcome of reading a secret or a token: found, missing for good, or out of reach for now.
 */
sealed class LookupResult<out T> {
    data class Found<out T>(val value: T) : LookupResult<T>()

    data class NotFound<out T>(val message: String) : LookupResult<T>()

    data class Unavailable<out T>(val message: String) : LookupResult<T>()
}

fun <T> T.toLookupResult(): LookupResult<T> = LookupResult.Found(this)

/** The value when found, else null. */
fun <T> LookupResult<T>.toNullableString(): T? = (this as? LookupResult.Found)?.value

fun <T, R> LookupResult<T>.flatMap(transform: (T) -> LookupResult<R>): LookupResult<R> = when (this) {
    is LookupResult.Found -> transform(value)
    is LookupResult.NotFound -> LookupResult.NotFound(message)
    is LookupResult.Unavailable -> LookupResult.Unavailable(message)
}

fun <T, R> LookupResult<T>.map(transform: (T) -> R): LookupResult<R> = flatMap { LookupResult.Found(transform(it)) }
