/*
 * This is the base Throwable for environment errors. Subclasses must supply message and localized
 * text, while detailed, icon and description default to null.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree

abstract class EnvironmentError : Throwable() {
    abstract override val message: String
    abstract val localized: LocalizableString
    open val detailed: LocalizableString? = null
    open val icon: String? = null
    open val description: List<DescriptionTree>? = null
}
