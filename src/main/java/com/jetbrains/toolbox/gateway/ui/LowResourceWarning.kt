package com.jetbrains.toolbox.gateway.ui

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * A warning about low resources.
 *
 * @property title The title of the warning.
 * @property description A list of descriptions for the warning.
 * @property infoLink An optional URL with more information.
 */
data class LowResourceWarning(
    val title: LocalizableString,
    val description: List<LocalizableString>,
    val infoLink: String? = "https://www.jetbrains.com/help/idea/prerequisites.html",
)
