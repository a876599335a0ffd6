package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.api.localization.LocalizableString
import java.net.URL

/**
 * The link is nullable, so a notification may carry text only.
 */
interface SimpleNotification {
    val text: LocalizableString
    val link: URL?

    /**
     * Can be called to notify that this entry is dismissed
     */
    fun onDismiss()
}
