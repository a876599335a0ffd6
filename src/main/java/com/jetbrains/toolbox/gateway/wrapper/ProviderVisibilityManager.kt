package com.jetbrains.toolbox.gateway.wrapper

import kotlinx.coroutines.flow.StateFlow

interface ProviderVisibilityManager {
    /**
     * The provider wrapper forwards its own setVisible calls here unchanged.
     */
    fun setVisible(visible: Boolean)

    /** hasn't been set yet until false or true */
    val visible: StateFlow<Boolean?>
}
