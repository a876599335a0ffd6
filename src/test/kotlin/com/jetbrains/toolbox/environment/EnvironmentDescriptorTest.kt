package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.feed.ApplicationType
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class EnvironmentDescriptorTest {
    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    private fun provider(json: String?, check: (EnvironmentDescriptorProvider) -> Unit) {
        val dir = createTempDirectory()
        val file = dir.resolve("environment.json")
        json?.let { file.writeText(it) }
        try {
            check(EnvironmentDescriptorProviderImpl(EnvironmentDescriptorSource(file.toOkioPath(), FileSystem.SYSTEM)))
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun `the file denies what it names and keeps the defaults for the rest`() = provider(
        """{ "tools": { "allowInstallation": false, "allowLogCollection": false,
             "disallowed": [ { "type": "IDEA-U", "builds": ["241.1"] } ],
             "location": [ { "path": "/opt/tools", "levels": 2 } ] } }"""
    ) {
        assertFalse(it.isToolInstallationAllowed())
        assertTrue(it.isToolUpdateAllowed())
        assertTrue(it.isToolUninstallationAllowed())
        val tools = it.descriptor.value.tools
        assertFalse(tools.allowLogCollection)
        assertEquals(ApplicationType("IDEA-U"), tools.disallowed.single().type)
        assertNull(tools.allowed)
        assertEquals(2, tools.location.single().levels)
        assertTrue(it.descriptor.value.allowPortForwarding)
    }

    @Test
    fun `a missing or broken file allows everything`() {
        provider(null) { assertTrue(it.isToolInstallationAllowed()) }
        provider("{ not json") { assertTrue(it.isToolUpdateAllowed() && it.descriptor.value.tools.disallowed.isEmpty()) }
    }
}
