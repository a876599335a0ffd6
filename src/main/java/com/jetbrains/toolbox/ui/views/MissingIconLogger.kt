/*
 * Logs at info level, naming the page title, only when the icon has zero bytes.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.viewmodel.UiPageWrapper

import org.tinylog.kotlin.Logger

internal fun logMissingIcon(
    pageIcon: SvgIcon,
    uiPageWrapper: UiPageWrapper,
) {
    if (pageIcon.bytes.isEmpty()) {
        Logger.info("No icon provided for ${uiPageWrapper.title} UI Page")
    }
}
