/*
 * Extends the common composition setup with the app's managers as composition locals, taken from
 * the Koin container, and with a gateway local taken from the settings. The list is built once, on
 * the first getExtraLocals call, and then mapped over each settings change, so only the gateway
 * entry follows the settings while the manager entries stay fixed.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.ProvidedValue
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.Koin

/**
 * The main instance's composition setup: besides the common locals and theme, its screens read the
 * app's managers, and whether remote development is on, from these locals.
 */
class ToolboxComposeSetup(
  private val settingsManager: SettingsManager,
  themeManager: ThemeManager,
  rhizomeContext: CoroutineContext,
  i18nManager: I18nManager,
  entityRendererHelper: EntityRendererHelper,
  imageManager: ImageManager,
  coroutineScope: CoroutineScope,
  private val koin: Koin,
) : CommonComposeSetupBase(settingsManager, themeManager, rhizomeContext, i18nManager, entityRendererHelper, imageManager, coroutineScope) {

  /**
   * Resolved on the first composition, when every definition of the container can be created.
   */
  private val appLocals: StateFlow<Array<ProvidedValue<*>>> by lazy {
    // Each koin.get() resolves the type that its local expects; a missing definition throws on
    // this first access.
    val managers = arrayOf<ProvidedValue<*>>(
      LocalApplicationsRefresher provides koin.get(),
      LocalAccountManager provides koin.get(),
      LocalOsIntegration provides koin.get(),
      LocalStorageManager provides koin.get(),
      LocalWindowManager provides koin.get(),
      LocalDialogManager provides koin.get(),
      LocalNotificationManager provides koin.get(),
      LocalStatisticsManager provides koin.get(),
      LocalEnterpriseConfigManager provides koin.get(),
      LocalEnterpriseToolboxSettingsProvider provides koin.get(),
      LocalServiceManager provides koin.get(),
      LocalShellLaunchersDirectoryManager provides koin.get(),
      LocalShellLauncherNameValidator provides koin.get(),
      LocalExitTrigger provides koin.get(),
    )
    // Every settings change yields a new array: the 14 manager locals plus LocalGatewayIntegration
    // from settings.internal.gateway, 15 entries in all.
    settingsManager.settings.mapState { managers + (LocalGatewayIntegration provides it.internal.gateway) }
  }

  /**
   * Returns the same StateFlow on every call, because appLocals is lazy.
   */
  override fun getExtraLocals(): StateFlow<Array<ProvidedValue<*>>> = appLocals
}
