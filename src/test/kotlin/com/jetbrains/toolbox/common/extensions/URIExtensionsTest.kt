package com.jetbrains.toolbox.common.extensions

import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Parameters of the app's links (a sign-in redirect's query) and of the client join links the app
 * passes on (their fragment).
 */
class URIExtensionsTest {
    @Test
    fun `a percent-encoded plus in a query value stays a plus`() {
        val redirect = URI("jetbrains://toolbox/jba/auth?code=a%2Bb+c&state=s")
        assertEquals(mapOf("code" to "a+b c", "state" to "s"), redirect.parseQuery())
    }
}
