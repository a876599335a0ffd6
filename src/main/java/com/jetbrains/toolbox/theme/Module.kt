/*
 * Binds one ThemeManagerImpl, built with the container's SettingsManager, as the ThemeManager.
 */
package com.jetbrains.toolbox.theme

import org.koin.dsl.bind
import org.koin.dsl.module

val themeModule = module {
    single { ThemeManagerImpl(get()) } bind ThemeManager::class
}
