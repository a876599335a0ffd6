/*
 * Describes how a tool's overview is reached: online at a localizable URL, or inside the app.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.LocalizableUrl

internal sealed interface OverviewAccessTemplate {
    data class Online(val toolId: ApplicationType, val url: LocalizableUrl) : OverviewAccessTemplate
    data class InApp(val toolId: ApplicationType) : OverviewAccessTemplate
}
