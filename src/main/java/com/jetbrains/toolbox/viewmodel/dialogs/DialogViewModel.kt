package com.jetbrains.toolbox.viewmodel.dialogs

/**
 * A dialog that DialogManagerImpl puts on screen: the dialog host picks the view by its type, and
 * the view answers through the callback that the view model holds.
 */
sealed interface DialogViewModel
