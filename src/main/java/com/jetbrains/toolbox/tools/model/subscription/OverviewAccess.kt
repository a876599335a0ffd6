/*
 * Describes how a tool's overview is reached: inside the app by tool name, or online through a
 * localizable link.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.LocalizableUrl

sealed interface OverviewAccess {
    val toolId: ApplicationType

    data class InApp(
        override val toolId: ApplicationType,
        val toolName: String
    ) : OverviewAccess

    data class Online(
        override val toolId: ApplicationType,
        val url: LocalizableUrl
    ) : OverviewAccess
}
