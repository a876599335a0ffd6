package com.jetbrains.toolbox.api.core.auth

/**
 * An account signed in or out.
 */
data class AuthEvent(val accountId: String, val type: Type) {
    enum class Type {
        LOGIN,
        LOGOUT
    }
}
