package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Base class UiPage class with option buttons at the bottom.
 */
open class UiPage(val titleFlow: StateFlow<LocalizableString>) {
  /**
   * The title is wrapped in a new flow that no one else holds, so a page built this way can never
   * change its title.
   */
  @Deprecated("Use the primary constructor that allows to change the page title")
  constructor(title: LocalizableString) : this(MutableStateFlow(title))

  /**
   * This reads the current value only. Collect titleFlow to follow changes.
   */
  val title: LocalizableString get() = titleFlow.value

  /**
   * This defaults to an empty list, so a page that does not override it shows no fields.
   */
  open val fields: StateFlow<List<UiField>> = MutableStateFlow(emptyList())

  open val description: LocalizableString? = null

  open val svgIcon: SvgIcon? = null

  /**
   * Whether this page is blocking the selected view
   */
  open val isBusy: StateFlow<Boolean> = MutableStateFlow(false)

  /**
   * Whether this page's form is blocking the process of creating a new environment.
   */
  open val isBusyCreatingNewEnvironment: StateFlow<Boolean> = MutableStateFlow(false)

  /**
   * The id of the form element that should be highlighted in this ui page or null if no element should be highlighted at the moment.
   */
  open val highlightElementId: StateFlow<String?> = MutableStateFlow(null)

  /**
   * This is false by default, matching cancel(), which does nothing unless overridden.
   */
  open val isCancellable: StateFlow<Boolean> = MutableStateFlow(false)

  /**
   * The action buttons in dropdown menu.
   */
  open val actionButtons: StateFlow<List<ActionDescription>> = MutableStateFlow(emptyList())

  /**
   * The default button displayed for this page
   */
  open val defaultButton: StateFlow<ActionDescription?> = MutableStateFlow(null)

  /**
   * Called when the current page becomes visible.
   */
  open fun beforeShow() {
  }

  /**
   * Called when a ui page ceases to be the active page.
   */
  open fun afterHide() {
  }

  /**
   * This does nothing by default. Subclasses that set isCancellable to true should override it.
   */
  open fun cancel() = Unit

  /**
   * Register a notifier to be called when an action triggered by this page fails.
   */
  open fun setActionErrorNotifier(notifier: ((Throwable) -> Unit)?) = Unit
}
