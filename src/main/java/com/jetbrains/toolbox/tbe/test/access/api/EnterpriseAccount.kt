/*
 * Serializable account holding a name, nullable email and server URL, all private to the class.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseAccount(
    private val fullName: String,
    private val email: String?,
    private val tbeServerUrl: String
)
