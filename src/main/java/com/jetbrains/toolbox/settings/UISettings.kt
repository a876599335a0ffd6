/*
 * Holds interface preferences as one immutable serializable value; each field's default fills in
 * when decoding data that lacks it.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.i18n.UILanguage
import kotlinx.serialization.Serializable

/**
 * With no SerialName annotations, the serialized keys are the property names as written.
 */
@Serializable
data class UISettings(
    val hotkey: String = "",
    val theme: Theme = Theme.System,
    val language: UILanguage = UILanguage.EN,
    val backgroundEffects: BackgroundEffects = BackgroundEffects.AlwaysOn,
    val scale: Float = 1.0f,
)
