/*
 * Shows each dialog model from the Gateway dialogs handler as a Compose dialog and completes the
 * model's future with the user's answer. Message and description dialogs complete with 0 for the
 * primary button and 1 for dismissal, text input completes with the typed text or null, and the
 * error dialog completes with Unit. Error content is chosen by the error's type, from any
 * Throwable through environment errors and connection errors down to lists of description trees. A
 * tree can hold a fix action, which runs a suspend call on the IO dispatcher and then shows a
 * check or warning icon for its outcome.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import com.jetbrains.toolbox.api.ui.components.TextType

import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.gateway.Bulletpoints
import com.jetbrains.toolbox.ui.components.gateway.CodeBlock

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.tinylog.kotlin.Logger
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Picks the dialog for the model's kind, and each of those dialogs completes the model's future
 * from its own buttons.
 */
@Composable
fun GatewayDialog(dialog: GatewayUiDialogsHandler.DialogModel) {
    when (dialog) {
        is GatewayUiDialogsHandler.DialogModel.Message -> MessageDialog(dialog)
        is GatewayUiDialogsHandler.DialogModel.TextInput -> TextInputDialog(dialog)
        is GatewayUiDialogsHandler.DialogModel.ErrorDescription -> ErrorDescriptionDialog(dialog)
        is GatewayUiDialogsHandler.DialogModel.Description -> DescriptionDialog(dialog)
    }
}

@Composable
private fun TextInputDialog(dialog: GatewayUiDialogsHandler.DialogModel.TextInput) {
    // remember keeps the edited value across recompositions, and a null initialValue starts the
    // field empty.
    val textState = remember { mutableStateOf(TextFieldValue(dialog.initialValue ?: "")) }
    // Accept completes with the field's current text and cancel completes with null, so a caller
    // can tell a cancel apart from an empty entry.
    Dialog(
        primaryButton = dialog.acceptButtonText,
        onPrimaryAction = { dialog.future.complete(textState.value.text) },
        dismissButton = dialog.cancelButtonText,
        onDismissAction = { dialog.future.complete(null) }
    ) {
        TextInputDialogContent(dialog, textState)
    }
}

@Composable
private fun MessageDialog(dialog: GatewayUiDialogsHandler.DialogModel.Message) {
    // buttons[0] must exist. With only one label, getOrNull passes null as the dismiss button,
    // while dismissal still completes with 1, the index of the second label.
    Dialog(
        primaryButton = dialog.buttons[0],
        onPrimaryAction = { dialog.future.complete(0) },
        dismissButton = dialog.buttons.getOrNull(1),
        onDismissAction = { dialog.future.complete(1) }
    ) {
        VerticalZebra(2.unit) {
            MessageDialogContent(dialog)
        }
    }
}

@Composable
private fun ErrorDescriptionDialog(dialog: GatewayUiDialogsHandler.DialogModel.ErrorDescription) {
    val i18n = LocalI18n.current
    // The single button takes the localized "OK" as its label, and pressing it only completes the
    // future with Unit.
    val title = i18n.tr("OK")
    Dialog(
        primaryButton = title,
        onPrimaryAction = { dialog.future.complete(Unit) },
    ) {
        // The restart callback is a no-op. remember keeps the same lambda instance across
        // recompositions instead of creating a new one each time.
        ThrowableInfo(dialog.error, remember { {} })
    }
}

@Composable
private fun DescriptionDialog(dialog: GatewayUiDialogsHandler.DialogModel.Description) {
    Dialog(
        primaryButton = dialog.buttons[0],
        onPrimaryAction = { dialog.future.complete(0) },
        dismissButton = dialog.buttons.getOrNull(1),
        onDismissAction = { dialog.future.complete(1) }
    ) {
        Column {
            Text(dialog.title, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(1.unit))
            // The body is rendered with the same tree renderer as error descriptions, with a no-op
            // restart callback.
            DescriptionList(dialog.body, remember { {} })
        }
    }
}

@Composable
private fun ThrowableInfo(t: Throwable, restartAction: () -> Unit) {
    // Connection errors are checked inside EnvironmentError, because ConnectionError is passed
    // where an EnvironmentError is expected.
    if (t is EnvironmentError) {
        EnvironmentError(t, restartAction)
    } else {
        DefaultThrowableComponent(t)
    }
}

@Composable
private fun EnvironmentError(environmentError: EnvironmentError, restartAction: () -> Unit) {
    if (environmentError is ConnectionError) {
        ConnectionErrorItem(environmentError, restartAction)
    } else {
        EnvironmentErrorComponent(environmentError, restartAction)
    }
}

@Composable
internal fun ConnectionErrorItem(error: ConnectionError, restartAction: () -> Unit) {
    // Each part of a composite error gets its own ErrorMessage block, 1 unit apart. Any other
    // connection error renders like a plain environment error.
    when (error) {
        is ConnectionError.CompositeError -> {
            VerticalZebra(1.unit) {
                error.errors.forEach {
                    ErrorMessage {
                        ConnectionErrorMessage(it, restartAction)
                    }
                }
            }
        }

        else -> EnvironmentErrorComponent(error, restartAction)
    }
}

@Composable
private fun DefaultThrowableComponent(t: Throwable) {
    // A Throwable with a null message shows its simple class name, so an IllegalStateException
    // with no message shows "IllegalStateException".
    Text(t.message ?: t::class.java.simpleName)
}

@Composable
private fun EnvironmentErrorComponent(
    error: EnvironmentError,
    restartAction: () -> Unit
) {
    val i18n = LocalI18n.current
    Column {
        Text(error.localized.localize(i18n), fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(1.unit))
        // When description is null, only the bold heading and the spacer are shown.
        error.description?.let { DescriptionList(it, restartAction) }
    }
}

@Composable
private fun DescriptionList(
    description: List<DescriptionTree>,
    action: () -> Unit
) {
    description.forEach {
        // The spacer comes before every item, including the first, so the list starts 0.75 unit
        // below what precedes it.
        Spacer(Modifier.height(0.75.unit))
        RenderDescriptionTree(it, action)
    }
}

@Composable
private fun RenderDescriptionTree(tree: DescriptionTree, restartAction: () -> Unit) {
    val i18n = LocalI18n.current
    // For action nodes, the bound reference to tree.action.execute is remembered per tree.
    // FixAction therefore gets the same function object while the tree is unchanged, and its
    // onClick, keyed on action, is not rebuilt.
    when (tree) {
        is DescriptionTree.Text -> Text(tree.text.localize(i18n))
        is DescriptionTree.Code -> CodeBlock(tree.text)
        is DescriptionTree.Bulletpoints -> Bulletpoints(
            tree.bulletpoints
                .map { it.localize(i18n) }
        )

        is DescriptionTree.Action -> FixAction(
            tree.text.localize(i18n),
            remember(tree) { tree.action::execute },
            restartAction
        )
    }
}

@Composable
private fun FixAction(text: String, action: suspend () -> Boolean, restartAction: () -> Unit) {
    // started disables the link from the click until a failure resets it.
    val started = remember { mutableStateOf(false) }
    // result is null until a run finishes, then true or false.
    val result = remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()
    // No icon is shown before the first run finishes. A true result shows a check and a false
    // result shows a warning.
    val icon = when (result.value) {
        true -> {
            Icons.Default.Check
        }

        false -> {
            Icons.Default.Warning
        }

        else -> null
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        icon?.let { Icon(it, contentDescription = null) }
        // Keyed by scope, action and text, so a new action or label builds a new handler.
        val onClick = remember(scope, action, text) {
            {
                // The suspend action runs on the IO dispatcher, off the UI thread. The two states
                // are passed in so that work can update them. started is set on the click, so a
                // second click before the coroutine starts launches nothing.
                if (!started.value) {
                    started.value = true
                    scope.launch(Dispatchers.IO) {
                        runFixAction(action, text, started, result)
                    }
                }
                Unit
            }
        }
        // After a successful run the link stays disabled, because only a thrown exception sets
        // started back to false.
        Link(
            text = text,
            enabled = !started.value,
            onClick = onClick,
        )
    }
}

@Composable
private fun TextInputDialogContent(dialog: GatewayUiDialogsHandler.DialogModel.TextInput, textState: MutableState<TextFieldValue>) {
    Column {
        Text(dialog.title, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(1.unit))
        Text(dialog.body)
        Spacer(Modifier.height(1.unit))
        // Edits go into the shared textState, where the accept button reads them. The Password
        // text type masks the input, and every other type shows it plain.
        Input(
            value = textState.value,
            onValueChange = { textState.value = it },
            visualTransformation = if (dialog.textType == TextType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        )
    }
}

@Composable
private fun ColumnScope.MessageDialogContent(dialog: GatewayUiDialogsHandler.DialogModel.Message) {
    Text(dialog.title, fontWeight = FontWeight.Bold)
    Text(dialog.body)
}

/** One part of a composite connection error, laid out as an environment error. */
@Composable
private fun RowScope.ConnectionErrorMessage(error: ConnectionError, restartAction: () -> Unit) {
    EnvironmentErrorComponent(error, restartAction)
}

/**
 * Runs the fix, the link being disabled by the click already, and keeps its outcome for the icon
 * beside the link.
 */
private suspend fun runFixAction(
    action: suspend () -> Boolean,
    text: String,
    started: MutableState<Boolean>,
    result: MutableState<Boolean?>,
) {
    // Cancellation is rethrown, so the coroutine ends with started and result left unchanged. Any
    // other exception is logged, re-enables the link for a retry, and records false for the
    // warning icon. An action that returns false also shows the warning, but started stays true,
    // so the link stays disabled.
    result.value = try {
        action()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logger.error(e, "Fix action '$text' failed")
        started.value = false
        false
    }
    // Not reached when the run is cancelled, because the rethrow exits before this line.
    Logger.info("Fix action '$text' finished: ${result.value}")
}
