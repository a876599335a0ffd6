/*
 * Serializable host, port, user name and private key path, with a private constructor.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
data class Connection private constructor(
    val hostAddress: String,
    val port: Int,
    val userName: String,
    val pathToPrivateKey: String
)
