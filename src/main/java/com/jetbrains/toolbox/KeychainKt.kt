@file:JvmName("KeychainKt")

package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A missing entry reads as "", which is indistinguishable from a stored empty value. Writes block
 * the calling thread.
 */
fun Keychain.prop(key: String, service: String = "Toolbox") = object : ReadWriteProperty<Any?, String> {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = fetchFromKeychainBlocking(key, service) ?: ""

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = runBlocking { this@prop.writeToKeychain(key, value, service) }
}
