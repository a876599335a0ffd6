/*
 * Shows a password prompt dialog whose confirm and dismiss actions both report through the one
 * `inputRequest` callback. Without that callback the dialog is inert and gets an animated border
 * instead. A non-null `error` turns the border red, flags the input and expands a red label under
 * it. `errorCache` keeps the last error text so the label can still show it while it shrinks away
 * after `error` becomes null.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.DialogColors

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.dialogCornerRadius
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun AuthenticationDialog(
  title: String,
  body: String,
  primaryButton: String,
  dismissButton: String,
  modifier: Modifier = Modifier,
  error: String? = null,
  inputRequest: ((String) -> Unit)? = null,
) {
  // A null callback means the dialog cannot be confirmed. The same flag picks the animated border
  // further down.
  val enabled = inputRequest != null

  val color by animateColorAsState(
    if (error == null) DialogColors.border else CrystalPalette.Statuses.red.current, animationSpec = fastTween()
  )

  // Keyed on `title` and `body`, so a prompt with new text starts again from an empty password.
  var password by remember(title, body) { mutableStateOf(TextFieldValue("")) }
  // Set only on first composition; afterwards it changes only through onAnimationEnd below,
  // so the last error text stays readable while it fades out.
  var errorCache by remember { mutableStateOf(error ?: "") } // to keep fading out text

  val borderModifier = when (enabled) {
    true -> modifier
    false -> modifier.animatedBorder(dialogCornerRadius)
  }

  // The primary action passes the typed text and dismissing passes an empty string. The dialog is
  // passed `enabled` only while the text is non-empty, so the primary action is not offered for an
  // empty password.
  Dialog(
    primaryButton,
    onPrimaryAction = { inputRequest?.invoke(password.text) },
    modifier = borderModifier,
    enabled = enabled && password.text.isNotEmpty(),
    borderColor = color,
    dismissButton = dismissButton,
    onDismissAction = { inputRequest?.invoke("") },
  ) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Text(title)
      Spacer(modifier = Modifier.height(3.unit))
      SecondaryText(body)
      Spacer(modifier = Modifier.height(0.75.unit))
      Input(
        value = password,
        onValueChange = { password = it },
        visualTransformation = PasswordVisualTransformation(),
        isError = error != null,
        modifier = Modifier.testTag(AuthDialogTestTags.passwordInput)
      )
      // `onAnimationEnd` gets true after the expand and false after the shrink. For example, when
      // `error` goes from "Wrong password" to null, the label keeps showing the cached text while
      // it collapses. The cache is then reset to empty once the shrink ends.
      FastFadeInOut(
        visible = error != null,
        enter = fastVerticalExpandTransition,
        exit = fastVerticalShrinkTransition,
        onAnimationEnd = {
          if (it && error != null) errorCache = error
          if (!it && error == null) errorCache = ""
        }
      ) {
        ErrorLabel(error, errorCache)
      }
    }
  }
}

/** Test tags of the authentication dialog's controls. */
object AuthDialogTestTags {
  const val passwordInput = "authDialogPasswordInput"
}

/**
 * The error under the password; while it fades out after the error is cleared, the cached text
 * stays shown.
 */
@Composable
private fun ErrorLabel(error: String?, errorCache: String) {
  SecondaryText(error ?: errorCache, color = CrystalPalette.Statuses.red.current)
}
