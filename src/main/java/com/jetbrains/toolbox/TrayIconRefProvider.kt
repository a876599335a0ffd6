/*
 * Supplies a native JNA pointer that refers to the tray icon.
 */
package com.jetbrains.toolbox

import com.sun.jna.Pointer

interface TrayIconRefProvider {
    val trayIconPtr: Pointer
}
