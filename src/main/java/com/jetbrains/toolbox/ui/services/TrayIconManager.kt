/*
 * Holds the current tray icon in a state flow and publishes visibility as whether an icon exists;
 * init must run before show, because show calls the stored factory.
 */
package com.jetbrains.toolbox.ui.services

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.desktop.TrayIcon
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TrayIconManager {
  private val trayIcon = MutableStateFlow<TrayIcon?>(null)
  val visible: StateFlow<Boolean> = trayIcon.mapState { it != null }
  private lateinit var trayIconFactory: () -> TrayIcon

  internal fun init(factory: () -> TrayIcon) {
    trayIconFactory = factory
    show()
  }

  fun show() {
    trayIcon.value = trayIconFactory()
  }

  fun hide() {
    // This requires an icon to be shown, since the !! throws when none is.
    trayIcon.value!!.hide()
    trayIcon.value = null
  }
}
