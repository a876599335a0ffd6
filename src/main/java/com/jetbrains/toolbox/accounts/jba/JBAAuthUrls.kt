/*
 * Groups four URL strings into one immutable value, with generated equality, copying and text
 * form.
 */
package com.jetbrains.toolbox.accounts.jba

data class JBAAuthUrls(
    val authUrl: String,
    val tokenUrl: String,
    val manualRedirectUri: String,
    val signupUrl: String,
)
