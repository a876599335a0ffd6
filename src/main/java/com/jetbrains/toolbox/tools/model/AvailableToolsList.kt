/*
 * Immutable value data: a list of tool entries plus a fromTbe flag, each entry giving a tool's
 * identity, display text, languages and latest stable build.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.platform.image.ImageId
import kotlinx.datetime.LocalDate

data class AvailableToolsList(
    val tools: List<Tool>,
    val fromTbe: Boolean,
) {
    /**
     * Icon, vendor, htmlDescription, launched, freshnessPeriod and salesCode may be null, while
     * each Tool needs a description and latest stable build.
     */
    data class Tool(
        val id: ApplicationType,
        val name: String,
        val icon: ImageId?,
        val vendor: String?,
        val description: String,
        val htmlDescription: String?,
        val launched: LocalDate?,
        val languages: List<SupportedLanguage>,
        val latestStableBuild: BuildNumber,
        val latestStableVersionName: String,
        val freshnessPeriod: FreshnessPeriod?,
        val salesCode: String?,
    ) {
        object Factory
    }

    object Factory

    companion object {
        /**
         * Shared no-tools instance; as a data class, any list built from an empty list and false
         * equals it.
         */
        val empty = AvailableToolsList(emptyList(), false)
    }
}
