/*
 * Serializable channel record whose private id is still serialized, but hidden from Kotlin
 * callers.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    private val id: String,
    val name: String,
)
