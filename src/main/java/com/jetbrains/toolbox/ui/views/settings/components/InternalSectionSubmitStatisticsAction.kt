/*
 * Wraps the model's forced statistics submission as a no-argument function object, usable as a
 * click callback.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private class InternalSectionSubmitStatisticsAction(private val model: SettingsViewModel.Internal) : () -> Unit {
    override fun invoke() {
        model.forceSubmitStatistics()
    }
}
