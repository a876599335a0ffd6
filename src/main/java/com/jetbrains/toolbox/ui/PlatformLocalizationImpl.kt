/*
 * Supplies Compose's text-editing menu labels, translated through the shared i18n flow.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.platform.PlatformLocalization
import com.jetbrains.toolbox.i18n.gettext.I18n
import kotlinx.coroutines.flow.StateFlow

class PlatformLocalizationImpl(private val i18n: StateFlow<I18n>) : PlatformLocalization {
    /**
     * Each getter reads the flow's current value on every access, so labels follow a language
     * change without rebuilding this object.
     */
    override val copy: String get() = i18n.value.tr("Copy")

    override val cut: String get() = i18n.value.tr("Cut")

    override val paste: String get() = i18n.value.tr("Paste")

    override val selectAll: String get() = i18n.value.tr("Select All")
}
