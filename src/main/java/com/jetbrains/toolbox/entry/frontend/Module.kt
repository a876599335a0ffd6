/*
 * Builds the Koin module for the frontend entry point. It pulls in three other modules and
 * registers singletons for exception collection, URL handling, images, exit and translations. The
 * exception collector and the URL handler only write to the log. ExitTrigger and the translation
 * manager resolve a CoroutineScope from the container, and the translation manager also resolves a
 * SettingsManager, so a loaded module must provide these.
 */
package com.jetbrains.toolbox.entry.frontend

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.ea.ExceptionCollector
import com.jetbrains.toolbox.ea.ExceptionData
import com.jetbrains.toolbox.frontend.api.frontendApiModule
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.rhizome.rhizomeModule
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ImageManagerImpl
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.ui.common.uiCommonModuleWithImpls

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

import okio.FileSystem

import org.koin.dsl.binds
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

val frontendModule = module {
    includes(frontendApiModule, rhizomeModule, uiCommonModuleWithImpls)

    // The exceptions flow starts empty and log does not add to it, so each throwable only goes to
    // the error log.
    single<ExceptionCollector> {
        object : ExceptionCollector {
            override val exceptions: MutableStateFlow<List<ExceptionData>> = MutableStateFlow(emptyList())

            override fun log(t: Throwable) {
                Logger.error(t)
            }
        }
    }

    // Neither method opens anything; each one only logs the requested address as a warning.
    single<UrlHandler> {
        object : UrlHandler {
            override fun openUrl(url: String) {
                Logger.warn("Want to open $url")
            }

            override fun openUri(uri: URI) {
                Logger.warn("Want to open $uri")
            }
        }
    }

    // The dialogs' images come from the cache that the main instance keeps.
    single<ImageManager> { ImageManagerImpl(FileSystem.SYSTEM, StandardPaths.toolboxCacheLocation.resolve("images")) }

    single<ExitTrigger> {
        ExitTriggerImpl(get<CoroutineScope>())
    }

    // A single instance answers requests for I18nManagerImpl, I18n and I18nManager alike.
    single { I18nManagerImpl(get<SettingsManager>(), get<CoroutineScope>()) } binds arrayOf(I18n::class, I18nManager::class)
}
