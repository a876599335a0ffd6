/*
 * Turns a Unit event into one backward navigation step, suspending until back() returns.
 */
package com.jetbrains.toolbox.ui.views.settings

import com.jetbrains.toolbox.ui.navigation.Navigator

internal class SettingsBackAction(private val navigator: Navigator) {

    suspend operator fun invoke(event: Unit) {
        navigator.back()
    }
}
