/*
 * Lets a provider define its own state with a translated label, a color, display flags and an icon
 * id.
 */
package com.jetbrains.toolbox.api.remoteDev.states

import com.jetbrains.toolbox.api.core.ui.color.StateColor
import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * A state of the provider's own, with a translated label. Instances compare by identity.
 */
open class CustomRemoteEnvironmentStateV2(
    val label: LocalizableString,
    val color: StateColor,
    override val isReachable: Boolean = false,
    override val isPriorityShow: Boolean = false,
    val isFallbackShown: Boolean = false,
    val isProgress: Boolean = false,
    val isPermanent: Boolean = false,
    icon: String = EnvironmentStateIcons.NoIcon.id
) : RemoteEnvironmentState {
    /**
     * The icon is stored as a plain string id, so both constructors fill the same field.
     */
    val iconId: String = icon

    /**
     * This constructor takes an EnvironmentStateIcons entry and passes on its id, so
     * EnvironmentStateIcons.Error becomes "error".
     */
    constructor(
        label: LocalizableString,
        color: StateColor,
        isReachable: Boolean = false,
        isPriorityShow: Boolean = false,
        isFallbackShown: Boolean = false,
        isProgress: Boolean = false,
        isPermanent: Boolean = false,
        icon: EnvironmentStateIcons
    ) : this(label, color, isReachable, isPriorityShow, isFallbackShown, isProgress, isPermanent, icon.id)
}
