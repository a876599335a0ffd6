package com.jetbrains.toolbox.api.core.auth

/**
 * How the parameters of a token request are sent.
 */
enum class ContentType {
    FORM_URL_ENCODED,
    JSON
}
