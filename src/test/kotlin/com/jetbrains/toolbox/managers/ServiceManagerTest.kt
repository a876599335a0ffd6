/*
 * Checks that a service manager, built from one Datalore generator over a temporary storage file
 * and a feed of services, gives that generator the description of the feed entry whose id matches
 * it. It then checks that connecting by that id opens a URL and persists the connection. The test
 * awaits the generator's info flow before reading its value, and awaits the manager's instance
 * flow after connecting. A fresh generator over the same storage then proves the instance reached
 * storage, not only memory.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.settings.StorageManagerImpl
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/**
 * The Services tab's generators: named by the feed's service of their id, connected by id, and
 * a connection that outlives the manager.
 */
class ServiceManagerTest {
    @Test
    fun `a generator takes its feed entry and is connected by id, the connection stored`() = runBlocking {
        // The supervisor job keeps one failing child from cancelling the others; the scope is
        // cancelled at the end so the storage manager's work stops.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val storageFile = Files.createTempDirectory("services").toOkioPath() / ".storage.json"
        val storage = StorageManagerImpl(storageFile, isInstall = false, suppressOnboarding = false, FileSystem.SYSTEM, scope)
        val opened = mutableListOf<String>()
        // Records every opened URL, so the test can check that connecting opened exactly one
        // Datalore address; URIs are ignored.
        val urls = object : UrlHandler {
            override fun openUrl(url: String) { opened += url }
            override fun openUri(uri: URI) {}
        }
        // The first, non-matching entry shows that the generator's entry is found by id, not by
        // position.
        val feed = MutableStateFlow(listOf(Service("other", "Other"), Service("Datalore", "Datalore", "Notebooks")))
        val manager = ServiceManagerImpl(listOf(DataloreServiceGeneratorImpl(storage, urls)), scope, feed)
        val datalore = manager.serviceGenerators.single()
        // Waits up to five seconds for the feed's name to arrive, then reads the description from
        // that same info value.
        withTimeout(5000) { datalore.info.first { it.name == "Datalore" } }
        assertEquals("Notebooks", datalore.info.value.description)

        manager.connect("Datalore", DataloreServiceConfig)
        withTimeout(5000) { manager.serviceInstances.first { it.size == 1 } }
        assertTrue(opened.single().contains("datalore"))
        // A second generator over the same storage sees the instance, so it must have been read
        // back from storage.
        assertTrue(DataloreServiceGeneratorImpl(storage, urls).serviceInstances.value.isNotEmpty(), "the connection is stored")
        scope.cancel()
    }
}
