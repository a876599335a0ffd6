package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.window.TrayWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch
import org.koin.core.Koin

/**
 * Joins the app's flows to the handlers that act on them: settings changes, the global UI state
 * and its events, onboarding, refreshes, feed translations, statistics, certificate prompts and
 * global hotkeys. Each runs in the app's scope for the life of the process.
 */
internal fun launchApplicationCollectors(koin: Koin) {
  val scope = koin.get<CoroutineScope>()
  val settingsManager = koin.get<SettingsManagerImpl>()
  val uiGlobalState = koin.get<UIGlobalState>()
  val statisticsManager = koin.get<StatisticsManagerImpl>()
  val navigableWindows = koin.get<NavigableWindowsPool>()
  val trayWidget = koin.get<TrayWidget>()

  // Each settings change is handed on with the value before it.
  val settingsChangeHandler = SelfSettingsChangeHandler(koin.get(), settingsManager, statisticsManager, koin.get())
  scope.launch {
    settingsManager.settings
      .scan(settingsManager.settings.value to settingsManager.settings.value) { previous, new -> previous.second to new }
      .drop(1)
      .collect { (old, new) -> settingsChangeHandler.handle(old, new) }
  }

  val modalStateWindowSwitcher = ModalStateWindowSwitcher(navigableWindows, trayWidget)
  val modalStatePairMapper = ModalStatePairMapper()
  scope.launch {
    uiGlobalState.state
      .scan(Pair<UIModalState, UIModalState>(UIModalState.Normal, UIModalState.Normal)) { previous, new -> modalStatePairMapper(previous, new) }
      .drop(1)
      .collect { modalStateWindowSwitcher(it) }
  }

  scope.launch {
    uiGlobalState.events.collect { event ->
      handleUiEvent(event, this, navigableWindows, koin.get(), settingsManager, scope, trayWidget, koin.get())
    }
  }

  // Windows shows notifications as balloons of the tray icon.
  if (OS.isWindows) {
    val trayNotificationHandler = TrayNotificationHandler(trayWidget)
    scope.launch {
      uiGlobalState.events.collect(NotificationFilterCollector(FlowCollector { trayNotificationHandler(it) }))
    }
  }

  scope.launch {
    koin.get<StorageManager>().storage.collect(OnboardingNavigationCollector(navigableWindows))
  }

  // A refresh that the user asked for also rescans the projects.
  scope.launch {
    koin.get<ApplicationsRefresher>().status
      .collect(UserRequestRefreshCollector(FilteredBooleanCollector(ProjectScanRequester(koin.get()))))
  }

  // The feed's translations follow the feed and the UI language.
  val feedLanguagePairer = FeedLanguagePairer()
  val feedLocalizationDownloader = FeedLocalizationDownloader(koin.get(), koin.get(), koin.get())
  val uiLanguage = flow<UILanguage> { settingsManager.settings.collect(UiLanguageMapCollector(this)) }.distinctUntilChanged()
  scope.launch {
    combine(koin.get<RemoteApplicationsAccess>().remoteFeed, uiLanguage) { feed, language -> feedLanguagePairer.pair(feed, language) }
      .collect { feedLocalizationDownloader.download(it) }
  }

  scope.launch {
    koin.get<IntellijPreferenceManager>().region.collect(UiRegionCollector(statisticsManager))
  }

  scope.launch {
    koin.get<SnackbarManagerImpl>().results.collect(NotificationResultCollector(statisticsManager))
  }

  scope.launch {
    koin.get<UntrustedCertificateHandler>().pendingUntrustedCertificatePrompts
      .collect(UntrustedCertificatePrompter(koin.get(), koin.get(), koin.get(), koin.get()))
  }

  // The widget's hotkey, and the quick AI chat's while that internal option is on; this build has
  // no quick chat window, so its hotkey is only counted.
  val globalHotkey = GlobalHotkey(
    trayWidget,
    statisticsManager,
    { scope.launch { trayWidget.showTrayWidget() } },
    {},
  )
  scope.launch {
    settingsManager.settings
      .map { it.ui.hotkey to (if (it.internal.showAiChat) it.internal.aiChatHotkey else "") }
      .distinctUntilChanged()
      .collect(HotkeysCollector(globalHotkey))
  }
}
