package com.jetbrains.toolbox.api.core.auth

/**
 * An account that a plugin signs in.
 */
interface Account {
    val id: String

    val fullName: String
}
