/*
 * Builds two providers that only record a received URI under their name, and a manager exposing
 * both. It hands one link to `GatewayProtocolHandler` with its other collaborators from
 * `absent()`. The recorded map must hold exactly the provider named by the link's first path
 * segment.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.absent
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

/**
 * A link of the app's scheme for remote development reaches the provider that its path names.
 */
class GatewayLinkTest {
    @Test
    fun `a link reaches the provider its path names, and only that one`() = runBlocking {
        val received = mutableMapOf<String, URI>()
        fun provider(name: String) = object : DevEnvironmentProvider by absent() {
            override val id = DevEnvironmentProviderId(name)
            override suspend fun handleUri(uri: URI) {
                received[name] = uri
            }
        }
        val manager = object : DevEnvironmentManager by absent() {
            override val providers = MutableStateFlow(listOf(provider("spaceport"), provider("ssh")))
        }
        // The path begins with `/ssh`, so the link is meant for the `ssh` provider and not for
        // `spaceport`.
        val link = URI("jetbrains://gateway/ssh/connect?h=host&u=user&p=22")

        GatewayProtocolHandler(manager, absent(), absent(), absent(), absent()).handle(link)

        // Comparing the whole map shows that `spaceport` received nothing and that `ssh` received
        // the link unchanged, query included.
        assertEquals(mapOf("ssh" to link), received)
    }
}
