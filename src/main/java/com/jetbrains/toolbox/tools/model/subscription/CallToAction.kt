/*
 * Holds a localizable label together with the localizable link it points to.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.LocalizableUrl

data class CallToAction(
    val text: LocalizableString,
    val url: LocalizableUrl
)
