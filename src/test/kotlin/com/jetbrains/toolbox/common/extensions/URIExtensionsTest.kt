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

    @Test
    fun `fragment parameters come back as they were added`() {
        val link = URI("tcp://localhost:5990#jt=t&cb=243.100")
            .addFragmentParameters(mapOf("remoteId" to "a&b=c+d %"))
            .addFragmentParameter("pluginId", "x=y")
        assertEquals(mapOf("jt" to "t", "cb" to "243.100", "remoteId" to "a&b=c+d %", "pluginId" to "x=y"), link.parseFragment())
    }
}
