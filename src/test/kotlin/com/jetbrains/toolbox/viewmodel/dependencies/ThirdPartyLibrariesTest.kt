/*
 * Gives ThirdPartyLibrariesViewModel a UrlHandler that records, in order, every URL or URI it is
 * asked to open, so the tests can check what the page's buttons open without a browser.
 */
package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import com.jetbrains.toolbox.integration.UrlHandler
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The third-party software page: the list the app ships, and its links opened in the browser.
 */
class ThirdPartyLibrariesTest {
    /**
     * A new test instance is made for each test, so each test starts with an empty list.
     */
    private val opened = mutableListOf<String>()
    private val viewModel = ThirdPartyLibrariesViewModel(object : UrlHandler {
        override fun openUrl(url: String) {
            opened += url
        }

        override fun openUri(uri: URI) {
            opened += uri.toString()
        }
    })

    @Test
    fun `the shipped libraries are listed, and their home page and licence open in the browser`() {
        val libraries = viewModel.state.thirdPartyLibraries
        assertTrue(libraries.isNotEmpty() && libraries.all { it.name.isNotEmpty() && it.license.isNotEmpty() })
        val kotlin = libraries.first { it.name == "Kotlin Standard Library" }

        viewModel.openRepository(kotlin)
        viewModel.openLicense(kotlin)
        assertEquals(listOf(kotlin.url, kotlin.licenseUrl), opened)
    }

    @Test
    fun `a library without a home page or licence address opens nothing`() {
        // Built with a name and licence only, leaving both addresses out.
        val local = ThirdPartyLibrary(name = "Local tool", license = "Proprietary")
        viewModel.openRepository(local)
        viewModel.openLicense(local)
        assertEquals(emptyList(), opened)
    }
}
