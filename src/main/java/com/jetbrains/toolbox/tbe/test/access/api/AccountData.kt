/*
 * Holds an account's login, password and email, read through kotlinx serialization, since the
 * constructor is private.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
data class AccountData private constructor(
    val jbaLogin: String,
    val password: String,
    val email: String
) {

    override fun toString(): String {
        // Masks the password, so "secret" prints as s********t; an empty password makes first()
        // throw.
        return "AccountData(jbaLogin='$jbaLogin', password='${password.first()}********${password.last()}', email='$email')"
    }
}
