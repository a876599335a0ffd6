/*
 * Global keyboard shortcuts for navigation, updates, project actions and app commands, most
 * pairing CONTROL_OR_META with a key code.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.common.platform.OS
import org.jetbrains.crystal.input.CONTROL_OR_META
import org.jetbrains.crystal.input.Hotkey

/**
 * These are top-level vals, so each Hotkey is built once and shared by every user.
 */
val navigateBack = Hotkey(27) // ESCAPE

val changeTabToTools = Hotkey(CONTROL_OR_META, 49)      // 1
val changeTabToProjects = Hotkey(CONTROL_OR_META, 50)   // 2
val changeTabToServices = Hotkey(CONTROL_OR_META, 51)   // 3

val updateAll = Hotkey(CONTROL_OR_META, 85)             // U
val updateToolbox = Hotkey(CONTROL_OR_META, 84)         // T
val updateSelectedTool = Hotkey(32)        // SPACE
/**
 * Unlike the others here, this one also takes a list of further Hotkey values.
 */
val projectAddToFavorites = Hotkey(18, 521, listOf(Hotkey(18, 61)))
/**
 * The key code is picked from OS.isMac once, when the property is initialized.
 */
val projectHide =
    Hotkey(
        18,
        if (OS.isMac) {
            8       // DELETE
        } else {
            127     //DELETE
        }
    )
val hideAvailableTools = Hotkey(17, 72)    // H

val navigateToSettings = Hotkey(CONTROL_OR_META, 44)    // ,
val navigateToKitchenSink = Hotkey(CONTROL_OR_META, 75) // K
val navigateToGateway = Hotkey(CONTROL_OR_META, 71)     // G
val checkForUpdates = Hotkey(CONTROL_OR_META, 82)       // R
val search = Hotkey(CONTROL_OR_META, 70)                // F
val quitApp = Hotkey(CONTROL_OR_META, 81)               // Q
val openMainMenu = Hotkey(121)                          // F10
