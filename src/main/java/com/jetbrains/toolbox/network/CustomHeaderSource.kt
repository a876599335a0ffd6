package com.jetbrains.toolbox.network

/**
 * Where a custom header comes from. Lower values win when two sources set the same header, so an
 * organisation's headers override the user's.
 */
enum class CustomHeaderSource(val value: Int) {
    EXTERNAL(0),
    USER_DEFINED(1),
}
