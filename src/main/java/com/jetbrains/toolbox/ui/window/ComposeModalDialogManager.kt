package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.mutableStateListOf

class ComposeModalDialogManager {
    private val _dialogs = mutableStateListOf<ModalDialogInfo>()
    internal val dialogs: List<ModalDialogInfo> get() = _dialogs

    /**
     * Removes the first equal entry; an absent entry leaves the list unchanged.
     */
    internal fun closePopup(info: ModalDialogInfo) {
        _dialogs.remove(info)
    }
}
