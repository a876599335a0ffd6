/*
 * Reads a bundled JSON list of third-party libraries once, at construction, into a fixed UI state,
 * and opens each entry's repository or license link through the injected URL handler.
 */
package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import com.jetbrains.toolbox.integration.UrlHandler
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

class ThirdPartyLibrariesViewModel(
    private val urlHandler: UrlHandler
) {

    val state: ThirdPartyLibrariesUiState

    init {
        // The resource is found through the current thread's context class loader; if it is
        // absent, the null result falls through to an empty list instead of failing.
        val libraries = Thread.currentThread()
            .contextClassLoader
            .getResourceAsStream("third-party-libraries.json")?.use {
                // use closes the stream once decoding finishes; malformed JSON makes
                // decodeFromStream throw out of the constructor.
                Json.decodeFromStream(ListSerializer(ThirdPartyLibrary.serializer()), it)
            } ?: emptyList()

        state = ThirdPartyLibrariesUiState(
            thirdPartyLibraries = libraries
        )
    }

    fun openRepository(thirdPartyLibrary: ThirdPartyLibrary) {
        // Blank URLs are skipped, so the handler never receives an empty link.
        if (thirdPartyLibrary.url.isNotEmpty()) {
            urlHandler.openUrl(thirdPartyLibrary.url)
        }
    }

    fun openLicense(thirdPartyLibrary: ThirdPartyLibrary) {
        // Same empty-string guard as openRepository, applied to the license link.
        if (thirdPartyLibrary.licenseUrl.isNotEmpty()) {
            urlHandler.openUrl(thirdPartyLibrary.licenseUrl)
        }
    }
}
