/*
 * Keeps saved state for each window in memory: saveState replaces any earlier entry with an
 * insertion-ordered copy of the map's entries, and restoreState returns an empty map for unknown
 * windows.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ui.window.WindowID

import java.util.LinkedHashMap

class SavedStateHolder {

    private val savedStates = mutableMapOf<WindowID, MutableMap<String, List<Any?>>>()
    fun saveState(id: WindowID, stateMap: Map<String, List<Any?>>) {
        savedStates[id] = LinkedHashMap<String, List<Any?>>().apply {
            putAll(stateMap)
        }
    }

    fun restoreState(id: WindowID): Map<String, List<Any?>> {
        return savedStates[id] ?: emptyMap()
    }
}
