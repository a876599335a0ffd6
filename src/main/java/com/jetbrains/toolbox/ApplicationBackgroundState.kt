/*
 * Exposes whether the application is in the background as an observable state flow.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface ApplicationBackgroundState {
    val isBackground: StateFlow<Boolean>
}
