package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.desktop.TrayMenuExtraItem
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.ui.common.uiCommonModule
import com.jetbrains.toolbox.ui.common.uiCommonModuleWithImpls
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.MainWindowManagerImpl
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.ui.window.PopupWindowHost
import com.jetbrains.toolbox.ui.window.PopupWindowsImpl
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The main window, the tray widget and their navigation, on top of the windows of
 * [uiCommonModule]: like [uiCommonModuleWithImpls], whose composition setup this one extends with
 * the app's own locals.
 */
val uiModule = module {
    includes(uiCommonModule)
    single<CommonComposeSetupBase> { ToolboxComposeSetup(get(), get(), get(named("rhizome")), get(), get(), get(), get(), getKoin()) }
    // Created with the container, since it runs the windows of the process.
    single(createdAtStart = true) {
        ComposeWindowsService(get(), get(), getOrNull<DownloadManager>()?.let(::ResourceLoader), get(), get(), emptyList())
    }

    single {
        ToolboxUi(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
        )
    }
    singleOf(::ScreenManager)
    singleOf(::SavedStateHolder)
    singleOf(::ScreenSerializer)
    singleOf(::NavigationStackStorage)
    singleOf(::NavigatorFactory)
    singleOf(::TrayIconManager)
    singleOf(::MainWindowManagerImpl) bind MainWindowManager::class
    // Created with the container: it puts the icon into the tray.
    single(createdAtStart = true) {
        TrayWidget(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), getAll<TrayMenuExtraItem>(), get(),
        )
    }
    singleOf(::NavigableWindowsPool)
    single<PopupWindows> { PopupWindowsImpl(PopupWindowHost(get()), get(), get()) }
    // The in-app notifications (self-update failure, session joins) that the main screen shows.
    single<NotificationManager> { NotificationManagerImpl(get<I18nManager>().state, get()) }
}
