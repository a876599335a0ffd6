/*
 * Signals that a connection being added already exists, with a fixed message and localized form.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

class DuplicateEnvironmentError : EnvironmentError() {
    override val message = "The connection already exists"
    override val localized: LocalizableString = trl(message)
}
