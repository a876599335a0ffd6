package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.enterprise.EnterpriseLicenseLimitStatusProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

/**
 * The dialog shown while the organization's licence limit keeps this user out. When the limit is
 * hit, the window is brought up so that the dialog is seen; it can be dismissed until the limit is
 * hit again.
 */
class EnterpriseLicenseLimitDialogViewModel(
    private val windowManager: WindowManager,
    private val statusProvider: EnterpriseLicenseLimitStatusProvider,
    private val coroutineScope: CoroutineScope,
) {
    private val dismissed = MutableStateFlow(false)

    val isVisible: StateFlow<Boolean> = combine(statusProvider.isLicenseLimitExceeded, dismissed) { exceeded, dismissed ->
        exceeded && !dismissed
    }.stateIn(coroutineScope, SharingStarted.Eagerly, statusProvider.isLicenseLimitExceeded.value)

    init {
        statusProvider.isLicenseLimitExceeded
            .onEach { if (!it) dismissed.value = false }
            .filter { it }
            .onEach { windowManager.showWindow() }
            .launchIn(coroutineScope)
    }

    fun dismiss() {
        dismissed.value = true
    }
}
