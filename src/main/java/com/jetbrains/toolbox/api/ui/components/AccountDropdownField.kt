package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The signed-in account, with a menu to sign out.
 */
class AccountDropdownField(label: LocalizableString, onLogOutRequest: () -> Unit) : BaseUiField() {
  val labelState: MutableStateFlow<LocalizableString> = MutableStateFlow(label)
  val onLogOutRequestState: MutableStateFlow<() -> Unit> = MutableStateFlow(onLogOutRequest)
}
