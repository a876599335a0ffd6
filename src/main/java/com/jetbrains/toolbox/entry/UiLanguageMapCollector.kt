/*
 * Maps each settings value to its UI language and forwards it. Repeated languages are emitted
 * again, because nothing removes duplicates.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.settings.SelfSettings

import kotlinx.coroutines.flow.FlowCollector

class UiLanguageMapCollector(private val collector: FlowCollector<UILanguage>) : FlowCollector<SelfSettings> {
    override suspend fun emit(value: SelfSettings) {
        collector.emit(value.ui.language)
    }
}
