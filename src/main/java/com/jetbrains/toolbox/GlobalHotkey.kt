/*
 * Binds up to two system-wide key combinations through a native handle made from the tray icon.
 * One opens the widget and one opens quick access. The setters only store the combination text,
 * and nothing takes effect until resetHotkeys runs. That method clears every native registration
 * and registers each non-empty combination again. Each key press first logs a usage counter with
 * the current combination, then runs the caller's callback.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.interop.GlobalHotkeyInterop
import com.jetbrains.toolbox.interop.HotkeyCallback
import com.jetbrains.toolbox.manager.StatisticsManager
import org.tinylog.kotlin.Logger

class GlobalHotkey(trayIcon: TrayIconRefProvider, statisticsManager: StatisticsManager, widgetCallback: () -> kotlin.Unit, spotlightCallback: () -> kotlin.Unit) {
    /**
     * Made once for each instance from the tray icon pointer; every register and unregister call
     * goes through it.
     */
    private val nativePtr = GlobalHotkeyInterop.initGlobalHotkey(trayIcon.trayIconPtr)
    private val myOpenWidgetCallback = HotkeyCallback {
        statisticsManager.logger.log(Fus.Counters.WindowManagement.globalShortcut,
            FusEnums.GlobalShortcutActions.SHOW_WIDGET, myWidgetHotkey)
        widgetCallback()
    }

    private val mySpotlightCallback = HotkeyCallback {
        statisticsManager.logger.log(
            Fus.Counters.WindowManagement.globalShortcut,
            FusEnums.GlobalShortcutActions.SHOW_QUICK_ACCESS, mySpotlightHotkey)
        spotlightCallback()
    }

    /**
     * Read when a key is pressed, not when the callback is built, so the counter reports the
     * combination set last.
     */
    private var myWidgetHotkey = ""
    private var mySpotlightHotkey = ""

    fun setShowWidgetHotkey(hotkey: String) {
        myWidgetHotkey = hotkey
    }

    fun setSpotlightHotkey(hotkey: String) {
        mySpotlightHotkey = hotkey
    }

    fun resetHotkeys() {
        Logger.info("Unregistering previous global hotkey")
        GlobalHotkeyInterop.unregisterGlobalHotkeys(this.nativePtr)
        if (myWidgetHotkey.isNotEmpty()) {
            Logger.info("Registering global hotkey $myWidgetHotkey")
            GlobalHotkeyInterop.registerGlobalHotkey(this.nativePtr, myWidgetHotkey, myOpenWidgetCallback)
        }

        if (mySpotlightHotkey.isNotEmpty()) {
            Logger.info("Registering global hotkey $mySpotlightHotkey")
            GlobalHotkeyInterop.registerGlobalHotkey(this.nativePtr, mySpotlightHotkey, mySpotlightCallback)
        }
    }
}
