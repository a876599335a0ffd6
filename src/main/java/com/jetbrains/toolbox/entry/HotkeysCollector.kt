/*
 * Takes each emitted pair of hotkey strings, storing the first as the show-widget hotkey and the
 * second as the spotlight hotkey.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.GlobalHotkey
import kotlinx.coroutines.flow.FlowCollector

class HotkeysCollector(
    private val globalHotkeys: GlobalHotkey
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(hotkeys: Pair<String, String>) {
        globalHotkeys.setShowWidgetHotkey(hotkeys.first)
        globalHotkeys.setSpotlightHotkey(hotkeys.second)
        // Called only after both values have been set.
        globalHotkeys.resetHotkeys()
    }
}
