package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.common.platform.OS
import org.jetbrains.crystal.input.CONTROL_OR_META
import org.jetbrains.crystal.input.Hotkey

val NavigateBack = Hotkey(27) // ESCAPE

val ChangeTabToTools = Hotkey(CONTROL_OR_META, 49)      // 1
val ChangeTabToProjects = Hotkey(CONTROL_OR_META, 50)   // 2
val ChangeTabToServices = Hotkey(CONTROL_OR_META, 51)   // 3

val UpdateAll = Hotkey(CONTROL_OR_META, 85)             // U
val UpdateToolbox = Hotkey(CONTROL_OR_META, 84)         // T
val UpdateSelectedTool = Hotkey(32)        // SPACE
val ProjectAddToFavorites = Hotkey(18, 521, listOf(Hotkey(18, 61)))
/**
 * The delete key code differs on macOS, so it is chosen once, when these top-level values are
 * first initialized.
 */
val ProjectHide =
    Hotkey(
        18,
        if (OS.isMac) {
            8       // DELETE
        } else {
            127     //DELETE
        }
    )
val HideAvailableTools = Hotkey(17, 72)    // H

val NavigateToSettings = Hotkey(CONTROL_OR_META, 44)    // ,
val NavigateToKitchenSink = Hotkey(CONTROL_OR_META, 75) // K
val NavigateToGateway = Hotkey(CONTROL_OR_META, 71)     // G
val CheckForUpdates = Hotkey(CONTROL_OR_META, 82)       // R
val Search = Hotkey(CONTROL_OR_META, 70)                // F
val QuitApp = Hotkey(CONTROL_OR_META, 81)               // Q
