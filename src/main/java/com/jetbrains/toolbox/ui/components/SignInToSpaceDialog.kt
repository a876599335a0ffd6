package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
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
import com.jetbrains.toolbox.manager.space
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import kotlinx.coroutines.launch
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

/**
 * Dialog asking for a Space address. The primary action is disabled while a sign-in is in
 * progress.
 */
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
    val loginStarted = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val loggedAccounts = serviceManager.space.serviceInstances.collectAsState()
    val coroutineScope = rememberCoroutineScope()

    Dialog(
        title = i18n.tr("Sign in…"),
        onPrimaryAction = remember(coroutineScope, i18n, loggedAccounts, serviceManager, onSignIn) {
            { eventGenerator: EventGenerator ->
                coroutineScope.launch {
                    // Gets the state holders themselves so it can toggle signingIn, set
                    // errorMessage and loginStarted, and read url.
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
        primaryActionEnabled = !signingIn.value,
        description = {
            val signUpInstructions = i18n.tr("Don't have an account? [url]https://jb.gg/toolbox-app-space-signup|Sign up[/url]")
            val openSpaceLink = remember(uriHandler, onSignUp) {
                { link : String ->
                    uriHandler.openUri(link)
                    // Sign-up only ever happens through a clicked link, so it is always reported
                    // as a mouse action.
                    onSignUp(UIGenerator.MOUSE)
                }
            }
            TaggedText(description = signUpInstructions, onOpenLink = openSpaceLink)
        },
        secondaryActionText = i18n.tr("Cancel"),
        onSecondaryAction = remember(onCancel) { { onCancel() } },
        content = {
            val focusRequester = remember { FocusRequester() }
            val accountManager = LocalAccountManager.current
            val auth = accountManager.space.authState.collectAsState()

            if (auth.value == null && loginStarted.value) {
                // Runs during composition, so onCancel fires on every recomposition for as long as
                // a login has started and the auth state is null.
                onCancel()
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The three panels overlap in one Box. The hint shows only while not signing in
                // and with no error. Signing-in and error content can both show if both states
                // hold.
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
                    input = url.value,
                    modifier = Modifier
                        .focusRequester(focusRequester),
                    onInputChange = remember {
                        {
                            // Any edit clears the error, which brings back the hint and turns off
                            // the questionable highlight on the field.
                            errorMessage.value = null
                            url.value = it
                        }
                    },
                    placeholder = "company.jetbrains.space",
                    highlightQuestionable = errorMessage.value != null
                )
            }

            LaunchedEffect(Unit) { requestFocusOnStart(focusRequester) }
        }
    )
}
