/*
 * Builds the Firefox-style native messaging manifest from the same app id, path and settings list.
 * Only entries that are well-formed Firefox extension ids are kept, so the result never carries
 * Chrome origin URLs.
 */
package com.jetbrains.toolbox.extension.manifest.creator

import com.jetbrains.toolbox.extension.manifest.ManifestMetadataProvider
import com.jetbrains.toolbox.extension.manifest.model.FirefoxManifest
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.serialization.KSerializer

class FirefoxManifestCreator(private val metadataProvider: ManifestMetadataProvider, private val settingsManager: SettingsManager) : ManifestCreator<FirefoxManifest> {
    // Matches a braced UUID extension id or a temporary add-on id
    private val extensionIdRegex = Regex("""\{[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}}|[a-f0-9]{40}@temporary-addon""")
    override val serializer: KSerializer<FirefoxManifest> = FirefoxManifest.serializer()

    override fun createManifest(): FirefoxManifest {
        val allowedExtension = settingsManager.settings.value.internal.allowedBrowserExtensions
        // matches needs the whole entry to fit one pattern, so an id with spaces, upper-case hex
        // or trailing text is dropped.
        return FirefoxManifest(
            name = metadataProvider.appId,
            description = "JetBrains Toolbox Native Messaging Proxy",
            path = metadataProvider.executablePath.toString(),
            type = "stdio",
            allowedOrigins = allowedExtension.filter { it.matches(extensionIdRegex) }
        )
    }
}
