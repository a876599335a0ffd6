/*
 * Builds a real NavigatorImpl and MainTabsViewModel over a temporary directory. The storage
 * manager writes storage.json, the navigation stack is kept in state.json through an application
 * state manager, and the organisation settings are a flow the tests can change. Each tabs view
 * model gets the navigator's changeTab as its callback, so a selected tab reaches the navigator as
 * well as the stored settings. Navigators made from the same stackStorage see the history earlier
 * ones stored. The scope runs on Dispatchers.Unconfined, which runs launched work in the caller's
 * thread up to its first suspension, and the scope is cancelled after each test.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.ApplicationStateManagerImpl
import com.jetbrains.toolbox.settings.StorageManagerImpl
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.window.MainWindowID
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/**
 * The main window's navigation: tabs chosen through the tabs' view model as the main screen
 * binds it to the navigator, and the way back through the real navigator and its stored history.
 */
class NavigationTest {
    private val fs = FileSystem.SYSTEM
    private val dir = Files.createTempDirectory("navigation").toOkioPath()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val storageManager = StorageManagerImpl(dir / "storage.json", false, true, fs, scope)
    private val stackStorage = NavigationStackStorage(ApplicationStateManagerImpl(dir / "state.json", fs, scope), ScreenSerializer())
    /**
     * Starts as null. The services-tab test changes it after the view model is built, so the view
     * model must follow later values too.
     */
    private val organisationSettings = MutableStateFlow<EnterpriseToolboxSettings?>(null)

    /**
     * Every call here does nothing. Only the logger is real, and it writes to events.log in the
     * temporary directory.
     */
    private val statistics = object : StatisticsManager {
        override val logger = FeatureUsageLogger((dir / "events.log").toNioPath(), "session", "build") { false }
        override suspend fun openEventLog() {}
        override suspend fun forcedDumpJBAnalytics() {}
        override fun reportServiceState(serviceManager: ServiceManager) {}
        override fun scheduleStateCollectionTask(action: suspend () -> Unit) {}
    }

    /**
     * Each call makes a new navigator that starts on Screen.Main with Tab.Tools over the same
     * stackStorage. With restore true, it takes up the history that earlier navigators stored
     * instead.
     */
    private fun navigator(restore: Boolean = false) =
        NavigatorImpl(Screen.Main, Tab.Tools, {}, {}, MainWindowID, stackStorage, restore)

    private fun tabs(navigator: Navigator) = MainTabsViewModel(
        statistics,
        storageManager,
        object : EnterpriseToolboxSettingsProvider { override val settings = organisationSettings },
        navigator::changeTab,
        scope,
    )

    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun `a chosen tab labels the way back from a screen and is the tab the next start opens`() {
        val navigator = navigator()
        tabs(navigator).selectTab(Tab.Projects)

        navigator.navigate(Screen.Settings(SettingsTabs.About))
        assertEquals("Projects", navigator.backLabel.rawValue)
        navigator.back()
        assertEquals(Screen.Main, navigator.current.value)

        // A new view model over a new navigator reads back the tab saved by the earlier selection.
        // Projects stands at index 1, after Tools.
        val next = tabs(navigator()).state.value
        assertEquals(Tab.Projects, next.selectedTab)
        assertEquals(1, next.selectedTabIndex)
    }

    @Test
    fun `an organisation that hides the services tab moves its selection to tools and refuses it`() {
        val tabs = tabs(navigator())
        tabs.selectTab(Tab.Services)
        organisationSettings.value = EnterpriseToolboxSettings(showServicesTab = EnterpriseToolboxSetting(false))

        assertEquals(listOf(Tab.Tools, Tab.Projects), tabs.state.value.tabs)
        assertEquals(Tab.Tools, tabs.state.value.selectedTab)
        tabs.selectTab(Tab.Services)
        assertEquals(Tab.Tools, tabs.state.value.selectedTab)
    }

    @Test
    fun `a blocking screen is left only by force, and a top-level screen drops the history`() {
        val navigator = navigator()
        navigator.navigate(Screen.ThirdParty)
        navigator.navigate(Screen.Onboarding)
        navigator.navigate(Screen.Settings())
        // Onboarding holds back: from Settings, back stops at Onboarding, and only back(force =
        // true) leaves it for ThirdParty.
        navigator.back()
        assertEquals(Screen.Onboarding, navigator.current.value)
        navigator.back(force = true)
        assertEquals(Screen.ThirdParty, navigator.current.value)

        // Navigating to Recents clears previousScreen, so the following back goes to Screen.Main
        // rather than to ThirdParty.
        navigator.navigate(Screen.Recents)
        assertNull(navigator.previousScreen)
        navigator.back()
        assertEquals(Screen.Main, navigator.current.value)
    }

    @Test
    fun `the window's history is restored, and back walks it to the main screen`() {
        // This navigator is dropped after two navigations. Its stack reaches the restored one only
        // through stackStorage.
        navigator().apply {
            navigate(Screen.Settings(SettingsTabs.About))
            navigate(Screen.ThirdParty)
        }
        val restored = navigator(restore = true)
        assertEquals(Screen.ThirdParty, restored.current.value)
        restored.back()
        assertEquals(SettingsTabs.About, (restored.current.value as Screen.Settings).initialSelectedTab)
        restored.back()
        assertEquals(Screen.Main, restored.current.value)
    }
}
