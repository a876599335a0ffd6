/*
 * Keeps the open modal dialogs in Compose snapshot state behind a read-only view, and offers the
 * manager through a composition local that throws when nothing provides it.
 */
@file:JvmName("ComposeModalDialogManagerKt")

package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateListOf

class ComposeModalDialogManager {
    private val _dialogs = mutableStateListOf<ModalDialogInfo>()
    internal val dialogs: List<ModalDialogInfo> get() = _dialogs

    internal fun closePopup(info: ModalDialogInfo) {
        _dialogs.remove(info)
    }
}

/**
 * Reading it without an enclosing provider throws IllegalStateException rather than falling back
 * to a default.
 */
val LocalModalDialogManager: ProvidableCompositionLocal<ComposeModalDialogManager> =
    compositionLocalOf<ComposeModalDialogManager> { throw IllegalStateException("No LocalModalDialogManager provided") }
