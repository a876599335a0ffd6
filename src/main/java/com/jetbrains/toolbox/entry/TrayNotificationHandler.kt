/*
 * Shows each notification event as a native Win32 notification on the tray widget's icon, with a
 * fixed title and the event's message as body text.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.sun.jna.WString

internal class TrayNotificationHandler(private val trayWidget: TrayWidget) {
    suspend operator fun invoke(event: UIEvent.Notification) {
        NativeInteropWin32.INSTANCE.showNotification(trayWidget.trayIconPtr, WString("JetBrains Toolbox"), WString(event.message))
    }
}
