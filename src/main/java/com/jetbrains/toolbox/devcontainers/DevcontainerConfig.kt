/*
 * Serializable shape of a devcontainer configuration, holding only an optional block of connection
 * parameters; every property defaults to null, so kotlinx.serialization decodes input that omits
 * any of these keys.
 */
package com.jetbrains.toolbox.devcontainers

import kotlinx.serialization.Serializable

@Serializable
data class DevcontainerConfig(
    val connectionParams: ConnectionParameters? = null
) {

    @Serializable
    data class ConnectionParameters(
        private val type: String? = null,
        val projectPath: String? = null,
        private val deploy: Boolean? = null,
        private val idePath: String? = null,
        val buildNumber: String? = null,
        val productCode: String? = null,
    )
}
