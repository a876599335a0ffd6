/*
 * Builds the Chrome-style native messaging manifest from the provider's app id and executable
 * path. It narrows the allowed browser extensions from settings to Chrome origins. The serializer
 * field lets callers encode the result without knowing its concrete type.
 */
package com.jetbrains.toolbox.extension.manifest.creator

import com.jetbrains.toolbox.extension.manifest.ManifestMetadataProvider
import com.jetbrains.toolbox.extension.manifest.model.ChromeManifest
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.serialization.KSerializer

class ChromeManifestCreator(
    private val metadataProvider: ManifestMetadataProvider,
    private val settingsManager: SettingsManager
) : ManifestCreator<ChromeManifest> {
    override val serializer: KSerializer<ChromeManifest> = ChromeManifest.serializer()

    override fun createManifest(): ChromeManifest {
        // Settings are read on every call, so a changed allow list shows up in the next manifest
        // built.
        val allowedExtension = settingsManager.settings.value.internal.allowedBrowserExtensions
        return ChromeManifest(
            name = metadataProvider.appId,
            description = "JetBrains Toolbox Native Messaging Proxy",
            path = metadataProvider.executablePath.toString(),
            type = "stdio",
            allowedOrigins = allowedExtension.filter { it.isChromeExtension() }
        )
    }

    /**
     * The prefix check is case-sensitive; a Firefox id or an upper-case scheme fails it and is
     * left out.
     */
    private fun String.isChromeExtension(): Boolean = this.startsWith("chrome-extension://")
}
