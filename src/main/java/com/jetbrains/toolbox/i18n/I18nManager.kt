package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n
import kotlinx.coroutines.flow.StateFlow

/**
 * [I18n] state used by [LocalizableString] implementations
 * for non-suspendable translation.
 */
interface I18nManager {
    /**
     * Read through value so localization can take the current I18n without suspending.
     */
    val state: StateFlow<I18n>
}
