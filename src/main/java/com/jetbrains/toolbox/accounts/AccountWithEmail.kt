/*
 * isInternal tests the email's domain suffix; a null email is never internal.
 */
package com.jetbrains.toolbox.accounts

interface AccountWithEmail {
    val email: String?

    val isInternal get() = email?.endsWith("@vendor.example") ?: false
}
