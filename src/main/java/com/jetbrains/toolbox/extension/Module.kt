/*
 * Wires browser native-messaging host registration into a Koin module. One metadata provider feeds
 * two file-writing registration strategies, one building Chrome-format manifests and one building
 * Firefox-format manifests. Each registrar pairs a manifest path with a list of strategies, and
 * which registrars exist depends on the operating system. The manager is built at startup and
 * receives every instance that getAll resolves for its first parameter.
 */
package com.jetbrains.toolbox.extension

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.extension.manifest.ManifestMetadataProvider
import com.jetbrains.toolbox.extension.manifest.creator.ChromeManifestCreator
import com.jetbrains.toolbox.extension.manifest.creator.FirefoxManifestCreator
import com.jetbrains.toolbox.extension.registration.NativeMessagingHostManager
import com.jetbrains.toolbox.extension.registration.NativeMessagingHostRegistrar
import com.jetbrains.toolbox.extension.registration.NativeMessagingHostRegistrarImpl
import com.jetbrains.toolbox.extension.registration.strategy.CreateFileStrategy
import com.jetbrains.toolbox.extension.registration.strategy.RegistrationStrategy
import com.jetbrains.toolbox.extension.registration.strategy.UpdateRegistryStrategy
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val extensionIntegrationModule = module {
    // This value is the metadata provider's id, the registry key suffix on Windows and the
    // manifest file name on Mac, so changing it changes all three.
    val appId = "com.jetbrains.toolbox"

    single { ManifestMetadataProvider(get(), get(), appId) }

    // Both file strategies are bound as RegistrationStrategy, so the qualifier is what tells them
    // apart; the registrars below look them up by the same qualifier.
    single(named(CreateFile.Chrome)) {
        CreateFileStrategy(
            ChromeManifestCreator(
                get(),
                get()
            ), get()
        )
    } bind RegistrationStrategy::class

    single(named(CreateFile.Firefox)) {
        CreateFileStrategy(
            FirefoxManifestCreator(
                get(),
                get()
            ), get()
        )
    } bind RegistrationStrategy::class

    when (OS.type) {
        OS.Type.Windows -> {
            single(named("chrome-registrar")) {
                // On Windows the manifest lives in the app's own data folder, and the registrar
                // adds a registry strategy for the browser-specific key after the file strategy.
                val manifestPath = get<WellKnownPaths>().toolboxDataLocation.resolve("extension-helper").resolve("chrome.json")

                NativeMessagingHostRegistrarImpl(
                    manifestPath,
                    listOf(
                        get<RegistrationStrategy>(named(CreateFile.Chrome)),
                        UpdateRegistryStrategy(
                            get(),
                            "Software\\Google\\Chrome\\NativeMessagingHosts\\${appId}"
                        )
                    )
                )
            } bind NativeMessagingHostRegistrar::class

            single(named("firefox-registrar")) {
                val manifestPath = get<WellKnownPaths>().toolboxDataLocation.resolve("extension-helper").resolve("firefox.json")

                NativeMessagingHostRegistrarImpl(
                    manifestPath,
                    listOf(
                        get<RegistrationStrategy>(named(CreateFile.Firefox)),
                        UpdateRegistryStrategy(
                            get(),
                            "Software\\Mozilla\\NativeMessagingHosts\\${appId}"
                        )
                    )
                )
            } bind NativeMessagingHostRegistrar::class
        }
        // Linux declares no registrars, so none of the registrars defined here are available on
        // it.
        OS.Type.Linux -> Unit
        OS.Type.Mac -> {
            single(named("chrome-registrar")) {
                // On Mac the manifest is written straight into each browser's NativeMessagingHosts
                // folder, and file creation is the only strategy.
                val manifestPath = get<WellKnownPaths>().localAppData
                    .resolve("Google").resolve("Chrome").resolve("NativeMessagingHosts")
                    .resolve("${appId}.json")

                val strategies = listOf(get<RegistrationStrategy>(named(CreateFile.Chrome)))

                NativeMessagingHostRegistrarImpl(manifestPath, strategies)
            } bind NativeMessagingHostRegistrar::class

            // Chromium reuses the Chrome-qualified strategy, so it gets the same manifest format
            // written to its own folder.
            single(named("chromium-registrar")) {
                val manifestPath = get<WellKnownPaths>().localAppData
                    .resolve("Chromium").resolve("NativeMessagingHosts")
                    .resolve("${appId}.json")

                val strategies = listOf(get<RegistrationStrategy>(named(CreateFile.Chrome)))

                NativeMessagingHostRegistrarImpl(manifestPath, strategies)
            } bind NativeMessagingHostRegistrar::class

            single(named("firefox-registrar")) {
                val manifestPath = get<WellKnownPaths>().localAppData
                    .resolve("Mozilla").resolve("NativeMessagingHosts")
                    .resolve("${appId}.json")

                val strategies = listOf(get<RegistrationStrategy>(named(CreateFile.Firefox)))

                NativeMessagingHostRegistrarImpl(manifestPath, strategies)
            } bind NativeMessagingHostRegistrar::class
        }
    }

    // createdAtStart builds the manager eagerly when Koin starts, rather than waiting for the
    // first request.
    single(createdAtStart=true) { NativeMessagingHostManager(getAll(), get(), get()) }
}
