/*
 * Wraps the model's throwException call as a no-argument function object, so a click handler can
 * trigger it.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class InternalSectionThrowExceptionAction(private val model: SettingsViewModel.Internal) : () -> Unit {
    override fun invoke() {
        model.throwException()
    }
}
