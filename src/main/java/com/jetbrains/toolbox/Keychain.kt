package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.LookupResult

interface Keychain {
    val backend: String

    suspend fun writeToKeychain(secretKey: String, secretValue: String, service: String)
    /**
     * The blocking variants default service to "Toolbox", while the suspend ones require it
     * explicitly.
     */
    fun writeToKeychainBlocking(secretKey: String, secretValue: String, service: String = "Toolbox")
    suspend fun fetchFromKeychain(secretKey: String, service: String): LookupResult<String>
    /**
     * Returns null rather than a LookupResult.
     */
    fun fetchFromKeychainBlocking(secretKey: String, service: String = "Toolbox"): String?

    suspend fun updateInKeychain(secretKey: String, service: String, update: suspend (String) -> LookupResult<String>): LookupResult<String>
}
