/*
 * Adapts a UiPage for display by localizing its action buttons and default button into ActionModel
 * flows through i18n, while passing the title and fields through unchanged. showForm and closeForm
 * forward to the page's beforeShow and afterHide hooks.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.i18n.gettext.I18n

class GatewayUiPageViewModel(private val form: UiPage, private val i18n: I18n) {
    /**
     * Built once at construction from the page's own flows.
     */
    val pageWrapper: UiPageWrapper = wrap(form)

    private fun wrap(form: UiPage): UiPageWrapper {
        return UiPageWrapper(
            form.titleFlow,
            form.fields,
            form.actionButtons.mapState { it.map { action -> ActionModel.fromActionDescription(action, i18n) } },
            form.defaultButton.mapState { it?.let { description -> ActionModel.fromActionDescription(description, i18n) } },
            form
        )
    }

    fun showForm() {
        form.beforeShow()
    }

    fun closeForm() {
        form.afterHide()
    }
}
