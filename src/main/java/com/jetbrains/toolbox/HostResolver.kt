/*
 * Holds regex text for lowercase host names and optional user@ prefixes.
 */
package com.jetbrains.toolbox

class HostResolver {
    private val hostPattern = "([a-z0-9]+\\.?)+\\.[a-z]+"
    private val userNamePattern = "([a-z0-9]+@)?"
}
