/*
 * Stores and reads secrets by key and service name, in suspending and blocking forms, and exposes
 * one secret as a String property delegate.
 */
@file:JvmName("KeychainKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.LookupResult
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.runBlocking

interface Keychain {
    val backend: String

    suspend fun writeToKeychain(secretKey: String, secretValue: String, service: String)
    fun writeToKeychainBlocking(secretKey: String, secretValue: String, service: String = "Toolbox")
    suspend fun fetchFromKeychain(secretKey: String, service: String): LookupResult<String>
    fun fetchFromKeychainBlocking(secretKey: String, service: String = "Toolbox"): String?

    suspend fun updateInKeychain(secretKey: String, service: String, update: suspend (String) -> LookupResult<String>): LookupResult<String>
}

/**
 * Each read blocks on a lookup and yields an empty string when nothing is stored; each write
 * blocks the calling thread in runBlocking until the write finishes.
 */
fun Keychain.prop(key: String, service: String = "Toolbox") = object : ReadWriteProperty<Any?, String> {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = fetchFromKeychainBlocking(key, service) ?: ""

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = runBlocking { this@prop.writeToKeychain(key, value, service) }
}
