/*
 * Shows a dialog that asks for a Space instance address and starts the browser sign-in for it. The
 * composable keeps the typed address, a busy flag, an error message and a "sign-in begun" flag as
 * remembered state. When the primary button is pressed, it hands all four to signInToSpace in its
 * own coroutine scope. signInToSpace checks the address against signed-in instances, connects, and
 * writes the outcome back into that state. The content area reads that state to choose which
 * message fades in, and it closes the dialog through onCancel if the auth state turns null after
 * sign-in has begun.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.ui.toFusUIGenerator
import kotlinx.coroutines.delay
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import kotlinx.coroutines.launch
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

@Composable
fun SignInToSpaceDialog(
    onSignIn: (UIGenerator) -> Unit,
    onSignUp: (UIGenerator) -> Unit,
    onCancel: () -> Unit
) {
    val serviceManager = LocalServiceManager.current
    val uriHandler = LocalUriHandler.current
    val i18n = LocalI18n.current
    val url = remember { mutableStateOf(TextFieldValue("")) }
    val signingIn = remember { mutableStateOf(false) }
    // Set only after connect succeeds, so a null auth state before any attempt does not close the
    // dialog.
    val loginStarted = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Collected as state so the duplicate check in signInToSpace reads the current list of
    // signed-in instances at the moment the button is pressed.
    val loggedAccounts = serviceManager.space.serviceInstances.collectAsState()
    val coroutineScope = rememberCoroutineScope()

    // The action lambda is remembered with the values it captures, so it is rebuilt only when one
    // of them changes; the mutable states it passes on are remembered and stay the same objects.
    Dialog(
        primaryButton = i18n.tr("Sign in…"),
        onPrimaryAction = remember(coroutineScope, i18n, loggedAccounts, serviceManager, onSignIn) {
            { eventGenerator: EventGenerator ->
                coroutineScope.launch {
                    signInToSpace(
                        i18n,
                        loggedAccounts,
                        serviceManager,
                        onSignIn,
                        eventGenerator,
                        signingIn,
                        errorMessage,
                        url,
                        loginStarted
                    )
                }
            }
        },
        enabled = !signingIn.value,
        footerContent = {
            val signUpInstructions = i18n.tr("Don't have an account? [url]https://jb.gg/toolbox-app-space-signup|Sign up[/url]")
            val openSpaceLink = remember(uriHandler, onSignUp) {
                { link : String ->
                    uriHandler.openUri(link)
                    // A link click is reported as a mouse-driven sign-up after the link opens.
                    onSignUp(UIGenerator.MOUSE)
                }
            }
            TaggedText(signUpInstructions, onLinkClick = openSpaceLink)
        },
        dismissButton = i18n.tr("Cancel"),
        onDismissAction = remember(onCancel) { { onCancel() } },
        content = {
            val focusRequester = remember { FocusRequester() }
            val accountManager = LocalAccountManager.current
            val auth = accountManager.space.authState.collectAsState()

            if (auth.value == null && loginStarted.value) {
                // Runs during composition, so onCancel is called again on each recomposition while
                // auth stays null after sign-in began.
                onCancel()
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The three messages share one Box and fade on their own conditions: waiting while
                // signingIn is true, error while a message is set, and the hint when neither
                // holds.
                Box(contentAlignment = Alignment.TopStart) {
                    FastFadeInOut(signingIn.value) {
                        SigningInContent(i18n)
                    }

                    FastFadeInOut(errorMessage.value != null) {
                        ErrorContent(errorMessage, i18n)
                    }

                    FastFadeInOut(!signingIn.value && errorMessage.value == null) {
                        SignInHintContent(i18n)
                    }
                }

                Spacer(Modifier.height(0.75.unit))

                Input(
                    value = url.value,
                    modifier = Modifier
                        .focusRequester(focusRequester),
                    onValueChange = remember {
                        {
                            // Clearing the error on each edit brings the hint back and removes the
                            // input's error styling.
                            errorMessage.value = null
                            url.value = it
                        }
                    },
                    placeholder = "company.jetbrains.space",
                    isError = errorMessage.value != null
                )
            }

            LaunchedEffect(Unit) { requestFocusOnStart(focusRequester) }
        }
    )
}

/**
 * Starts the sign-in to the instance at [url]: the instance is checked and its sign-in page opens
 * in the browser. An instance already signed in, or one that can't be reached, leaves a message.
 */
private suspend fun signInToSpace(
    i18n: I18n,
    loggedAccounts: State<List<ServiceInstance>>,
    serviceManager: ServiceManager,
    onSignIn: (UIGenerator) -> Unit,
    eventGenerator: EventGenerator,
    signingIn: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    url: MutableState<TextFieldValue>,
    loginStarted: MutableState<Boolean>,
) {
    // Surrounding spaces are dropped before both the duplicate check and the connect.
    val instanceUrl = url.value.text.trim()
    if (loggedAccounts.value.any { it.instanceUrl.removePrefix("https://").trimEnd('/') == instanceUrl.removePrefix("https://").trimEnd('/') }) {
        errorMessage.value = i18n.tr("You are already signed in to {{url}}", "url" to instanceUrl)
        return
    }
    // Stays true until the finally block, which shows the waiting message and disables the button
    // for the whole connect.
    signingIn.value = true
    try {
        serviceManager.space.connect(SpaceServiceConfig(instanceUrl))
        // Reached only if connect did not throw, and set before onSignIn so the dialog is already
        // watching the auth state.
        loginStarted.value = true
        onSignIn(eventGenerator.toFusUIGenerator())
    } catch (e: Exception) {
        // The exception's own message is preferred; the generic text with the address is used only
        // when it has none.
        errorMessage.value = e.message ?: i18n.tr("Cannot sign in to {{url}}", "url" to instanceUrl)
    } finally {
        // Runs on success, failure and coroutine cancellation alike, so the button never stays
        // disabled.
        signingIn.value = false
    }
}

@Composable
private fun SigningInContent(i18n: I18n) = SecondaryText(i18n.tr("Waiting for the sign-in in the browser…"))

/**
 * The fallback text covers the fade-out after an edit has already set the message to null.
 */
@Composable
private fun ErrorContent(errorMessage: State<String?>, i18n: I18n) =
    WithContentColor(CrystalPalette.Statuses.red) { Text(errorMessage.value ?: i18n.tr("Cannot sign in")) }

@Composable
private fun SignInHintContent(i18n: I18n) = SecondaryText(i18n.tr("Enter the address of your organization\u2019s instance"))

/**
 * Puts the focus in the address field once the dialog shows.
 */
private suspend fun requestFocusOnStart(focusRequester: FocusRequester) {
    // Waits 100 ms so the dialog's content is laid out before focus is requested.
    delay(100)
    focusRequester.requestFocus()
}
