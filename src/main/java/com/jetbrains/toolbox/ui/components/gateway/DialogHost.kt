/*
 * Shows whichever dialog the dialog manager currently publishes. DialogHost collects the manager's
 * request flow, and DialogFor picks a layout for the request's view model type. Most types go
 * through YesNo, whose two buttons answer true or false. The parameter and authentication dialogs
 * keep their own input state and answer with typed text. Nothing here clears the request, so a
 * dialog stays shown while the flow holds it.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.ui.LocalDialogManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.dialogs.AgentQuitWithConcurrentConnectionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.AuthenticationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ConcurrentAgentConnectionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ConfirmationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.DialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.NewParameterDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAddFailureDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAgentAdditionConfirmationViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshEnvironmentAdditionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshFingerprintConfirmationViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ToolInstallationMayFailDialogViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Shows the dialog that the dialog manager holds open (one at a time), and hands each answer to
 * its view model; the manager then closes it.
 */
@Composable
fun DialogHost(settingsViewModel: SettingsViewModel) {
    // With no manager provided, the host draws nothing.
    val dialogManager = LocalDialogManager.current ?: return
    val request by dialogManager.dialogRequests.collectAsState()
    // A null request means no dialog is open.
    request?.let { DialogFor(it) }
}

/**
 * The when is a statement, so a view model whose type is not listed draws nothing.
 */
@Composable
private fun DialogFor(viewModel: DialogViewModel) {
    val i18n = LocalI18n.current
    // Texts are built per type. A missing host becomes "Unknown host". The prompt and fingerprint
    // are joined by a newline, and whichever is null is skipped. The port is added only when set,
    // so user me, host h and port 22 give "me@h:22", and no port gives "me@h".
    when (viewModel) {
        is ConfirmationDialogViewModel -> YesNo(viewModel.title, viewModel.text, viewModel.okButtonText, viewModel.cancelButtonText, viewModel.answer)
        is SshFingerprintConfirmationViewModel -> YesNo(
            viewModel.host ?: i18n.tr("Unknown host"),
            listOfNotNull(viewModel.prompt, viewModel.fingerprint).joinToString("\n"),
            i18n.tr("Connect"), i18n.tr("Cancel"), viewModel.answer,
        )
        is SshEnvironmentAdditionDialogViewModel -> YesNo(
            i18n.tr("Add SSH connection"),
            i18n.tr("Add {{user}}@{{host}}{{port}} to your connections?", "user" to viewModel.user.orEmpty(), "host" to viewModel.host,
                "port" to (viewModel.port?.let { ":$it" } ?: "")),
            i18n.tr("Add"), i18n.tr("Cancel"), viewModel.answer,
        )
        is SshAgentAdditionConfirmationViewModel -> YesNo(
            i18n.tr("Add key to the SSH agent"),
            i18n.tr("Add {{keyPath}} to the SSH agent?", "keyPath" to viewModel.keyPath),
            i18n.tr("Add"), i18n.tr("Skip"), viewModel.answer,
        )
        is SshAddFailureDialogViewModel -> Dialog(
            primaryButton = i18n.tr("OK"),
            onPrimaryAction = { viewModel.answer() },
            titleContent = { Text(i18n.tr("Could not add {{keyPath}} to the SSH agent", "keyPath" to viewModel.keyPath)) },
        ) { SecondaryText(viewModel.reason) }
        is ToolInstallationMayFailDialogViewModel -> YesNo(
            i18n.tr("The installation may fail"), viewModel.reason, i18n.tr("Install anyway"), i18n.tr("Cancel"), viewModel.answer,
        )
        is ConcurrentAgentConnectionDialogViewModel -> YesNo(
            i18n.tr("Another connection is active"),
            i18n.tr("{{address}} is already connected from another machine. Connect anyway?", "address" to viewModel.address),
            i18n.tr("Connect"), i18n.tr("Cancel"), viewModel.answer,
        )
        is AgentQuitWithConcurrentConnectionDialogViewModel -> YesNo(
            i18n.tr("Another connection is active"),
            i18n.tr("{{address}} is also used from another machine. Stop its agent anyway?", "address" to viewModel.address),
            i18n.tr("Stop"), i18n.tr("Cancel"), viewModel.answer,
        )
        is NewParameterDialogViewModel -> NewParameter(viewModel)
        is AuthenticationDialogViewModel -> Authentication(viewModel)
    }
}

@Composable
private fun YesNo(title: String, text: String, yes: String, no: String, answer: (Boolean) -> Unit) {
    // The primary button answers true and the dismiss button answers false.
    Dialog(
        primaryButton = yes,
        onPrimaryAction = { answer(true) },
        dismissButton = no,
        onDismissAction = { answer(false) },
        titleContent = { Text(title) },
    ) { Text(text) }
}

@Composable
private fun NewParameter(viewModel: NewParameterDialogViewModel) {
    val i18n = LocalI18n.current
    // Name and value start empty and are remembered for as long as this dialog stays composed.
    val name = remember { mutableStateOf(TextFieldValue()) }
    val value = remember { mutableStateOf(TextFieldValue()) }
    // Add stays disabled until the name has a non-blank character, then answers the name paired
    // with the value; the value may be empty.
    Dialog(
        primaryButton = i18n.tr("Add"),
        onPrimaryAction = { viewModel.answer(name.value.text to value.value.text) },
        enabled = name.value.text.isNotBlank(),
        titleContent = { Text(viewModel.title) },
    ) {
        Input(name.value, { name.value = it }, Modifier.width(40.unit), label = i18n.tr("Name"))
        Input(value.value, { value.value = it }, Modifier.width(40.unit), label = i18n.tr("Value"))
    }
}

/**
 * A password or passphrase prompt of an SSH connection: each time the connection asks, the field
 * takes the answer; Cancel answers empty, which ends the prompts.
 */
@Composable
private fun Authentication(viewModel: AuthenticationDialogViewModel) {
    val i18n = LocalI18n.current
    // Body, error and the pending input request are all observed as state, so the view model can
    // change the text or ask again while the dialog stays open.
    val body by viewModel.body.collectAsState()
    val error by viewModel.error.collectAsState()
    val inputRequest by viewModel.inputRequests.collectAsState()
    // Keyed on inputRequest, so each new request clears the field; a second passphrase prompt
    // after a wrong answer starts empty.
    val secret = remember(inputRequest) { mutableStateOf(TextFieldValue()) }
    // OK is enabled only while a request is pending and passes it the typed text; with no request
    // pending, both buttons do nothing.
    Dialog(
        primaryButton = i18n.tr("OK"),
        onPrimaryAction = { inputRequest?.invoke(secret.value.text) },
        enabled = inputRequest != null,
        dismissButton = i18n.tr("Cancel"),
        onDismissAction = { inputRequest?.invoke("") },
        titleContent = { Text(viewModel.environmentId) },
    ) {
        Text(body)
        // The password transformation masks the characters only on screen; the text passed on is
        // not masked.
        Input(secret.value, { secret.value = it }, Modifier.width(40.unit), visualTransformation = PasswordVisualTransformation())
        // A non-null error is shown in the error colour under the field.
        error?.let { SecondaryText(it, color = CrystalPalette.Statuses.red.current) }
    }
}
