package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A text input that offers values to pick while typing.
 */
sealed class AutocompleteTextField : BaseUiField(), ValidatableField<String> {
  abstract val labelState: StateFlow<LocalizableString>
  abstract val valuesState: StateFlow<List<AutocompleteItem>>
  abstract val weightState: StateFlow<Float?>
  abstract override val validatorState: StateFlow<((String) -> ValidationResult)?>

  @Deprecated("Use contentState", ReplaceWith("contentState"))
  abstract val textState: MutableStateFlow<String>

  /**
   * An entry of the list under the input.
   */
  sealed interface AutocompleteItem

  /**
   * A value that fills the input when picked; [onDelete], when given, lets the user remove it.
   */
  class ValueItem(
    val value: String,
    val group: ItemGroup? = null,
    val onDelete: RunnableActionDescription? = null
  ) : AutocompleteItem

  /**
   * An entry that runs [onClick] instead of filling the input.
   */
  class MenuItem(val value: LocalizableString, val onClick: () -> Unit) : AutocompleteItem

  /**
   * The heading that values are grouped under, with an optional action.
   */
  class ItemGroup(val text: LocalizableString, val action: ActionDescription? = null)
}
