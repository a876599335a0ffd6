package com.jetbrains.toolbox.api.ui

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.UiPage

/**
 * The app's window, pages, popups and snackbars, as a plugin reaches them.
 */
interface ToolboxUi {
    fun showWindow()

    fun showUiPage(page: UiPage)

    fun hideUiPage(page: UiPage)

    suspend fun showInfoPopup(header: LocalizableString, body: List<DescriptionTree>, okText: LocalizableString?)

    suspend fun showErrorInfoPopup(error: Throwable)

    /**
     * True when the user takes the snackbar's action.
     */
    suspend fun showSnackbar(id: String, header: LocalizableString, text: LocalizableString, actionLabel: LocalizableString?): Boolean
}
