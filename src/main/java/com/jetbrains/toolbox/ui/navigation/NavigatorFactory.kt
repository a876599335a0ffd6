package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.window.WindowID
import java.util.concurrent.ConcurrentHashMap

class NavigatorFactory(
    private val screenManager: ScreenManager,
    private val storageManager: StorageManager,
    private val navigationStackStorage: NavigationStackStorage,
    private val statisticsManager: StatisticsManager
) {

    private val navigators = ConcurrentHashMap<WindowID, Navigator>()

    /**
     * Creates a navigator for the given window. Will return already created navigator for the window
     * if there is one already. [screenManager] will be reset for a blocking screen with the returned navigator.
     * @param id the ID of the window for which the navigator should be created
     * @param initialScreen the screen that will be active in the moment of creation. If no screen is provided
     * the saved navigation stack may be restored.
     * @param registrySaver a operation that will be called to store the navigation stack in the storage
     * @return the navigator of the window
     */
    fun createNavigator(
        id: WindowID,
        initialScreen: Screen?,
        registrySaver: () -> Unit
    ): Navigator {

        // A repeated call for the same window returns the stored navigator and ignores the new
        // initialScreen and registrySaver. Under contention this block may run more than once, but
        // only one result is stored.
        val existingNavigator = navigators.getOrPut(id) {
            val startScreen = screenManager.initialScreen(initialScreen)

            //we load the navigation stack only if there is no predefined screen to show
            val restoreStack = initialScreen == null &&
                    screenManager.initialScreenOrNull(null) == null

            NavigatorImpl(
                initialScreen = startScreen,
                selectedMainPageTab = storageManager.storage.value.selectedMainPageTab,
                onBeforeNavigate = registrySaver,
                onAfterNavigate = { context ->
                    when (context.from) {
                        is Screen.Settings -> statisticsManager.run {
                            logger.logVararg(Fus.Counters.UI.selfSettings) {
                                action = FusEnums.UIAction.CLOSE
                                generator = context.generator
                            }
                        }

                        is Screen.WhatsNewInAvailableTool -> statisticsManager.run {
                            logger.logVararg(Fus.Counters.UI.whatsNew) {
                                action = FusEnums.UIAction.CLOSE
                                generator = context.generator
                                // Tool what's-new screens also record the tool id and build
                                // number; the app's own screen records the current build.
                                withTool(
                                    context.from.distributionId.toolId,
                                    context.from.distributionId.buildNumber
                                )
                            }
                        }

                        is Screen.WhatsNewInApp -> statisticsManager.run {
                            logger.logVararg(Fus.Counters.UI.whatsNew) {
                                action = FusEnums.UIAction.CLOSE
                                generator = context.generator
                            }
                        }

                        is Screen.WhatsNewInCurrentApp -> statisticsManager.run {
                            logger.logVararg(Fus.Counters.UI.whatsNew) {
                                action = FusEnums.UIAction.CLOSE
                                generator = context.generator
                                withSelf(Build.buildNumber.toString())
                            }
                        }

                        is Screen.ThirdParty -> statisticsManager.run {
                            logger.log(
                                Fus.Counters.UI.thirdPartySoftware,
                                FusEnums.UIAction.CLOSE,
                                context.generator
                            )
                        }

                        is Screen.LeftoverIDEDirectories -> statisticsManager.run {
                            logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                                action = FusEnums.UIAction.CLOSE
                                generator = context.generator
                            }
                        }

                        else -> {}
                    }
                },
                id = id,
                navigationStackStorage = navigationStackStorage,
                restoreStackIfAvailable = restoreStack
            )
        }
        // This runs on every call, including when an existing navigator is returned.
        screenManager.resetBlockingScreen(existingNavigator)
        return existingNavigator
    }

}
