/*
 * Renders a gateway page form from its view model by exposing the page wrapper's flows through a
 * GatewayUiFormScope, whose fields, actions, heading, description and icon slots the caller's
 * content lays out. Enter-to-submit and the action buttons both go through one local runAction.
 * Busy and cancellable flags from the form decide whether the buttons are enabled and which cancel
 * control is shown. Any current dialog from the dialogs handler is drawn before the content, and
 * onInit and onDispose bracket the form's time in composition, by default showing and closing the
 * form in the model.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import androidx.compose.material.Text
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.image.toImageData
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel

/**
 * Takes no arguments and runs the form's default action; the fields read it from
 * LocalSubmitFunction.
 */
typealias SubmitFunction = () -> Unit

@Suppress("LongParameterList", "LambdaParameterEventTrailing")
@Composable
fun GatewayUiForm(
    model: GatewayUiPageViewModel,
    notifyError: ((Throwable) -> Unit)?,
    dialogsHandler: GatewayUiDialogsHandler,
    onClosePageRequest: (() -> Unit)? = null,
    additionalCancelAction: (() -> Unit)? = null,
    fakeBusyExtension: Boolean = false,
    onErrorModifierAdded: (() -> Unit)? = null,
    onInit: () -> Unit = { model.showForm() },
    onDispose: () -> Unit = { model.closeForm() },
    content: @Composable GatewayUiFormScope.() -> Unit,
) {
    val pageWrapper = model.pageWrapper

    // This runs on every recomposition, so the form always holds the latest notifyError, including
    // null.
    pageWrapper.form.setActionErrorNotifier(notifyError)

    // Combine the modifiers of all form fields into one state tied to onErrorModifierAdded
    if (onErrorModifierAdded != null) {
        val fields by pageWrapper.form.fields.collectAsState()
        // Keyed on the field list, so a new list restarts the effect with the new fields'
        // modifiers; an empty list starts nothing.
        LaunchedEffect(fields) {
            if (fields.isNotEmpty()) {
                combineStates(fields.map { it.modifiers }) {
                    onErrorModifierAdded()
                }
            }
        }
    }

    fun runAction(action: ActionModel) {
        // run() is called only for enabled actions, and the page closes only when the action ran
        // and asks to close.
        if (action.enabled && action.run() && action.shouldClosePage) {
            onClosePageRequest?.invoke()
        }
    }

    // Keyed only on fakeBusyExtension, so the same scope object is reused across recompositions
    // until that flag changes.
    val formScope = remember(fakeBusyExtension) {
        object : GatewayUiFormScope {
            @Composable
            override fun fields(modifier: Modifier) {
                val allFields by pageWrapper.fields.collectAsState()
                val actions by pageWrapper.actions.collectAsState()
                val defaultAction by pageWrapper.defaultAction.collectAsState()
                // An explicit default action wins; otherwise the first action is used. For
                // example, with defaultAction null and actions [Connect, Cancel], Enter runs
                // Connect. With no actions, submitFunction is null and Enter submits nothing.
                val effectiveDefaultAction = defaultAction ?: actions.firstOrNull()

                val submitFunction = effectiveDefaultAction?.let { action ->
                    remember(onClosePageRequest, action) { { runAction(action) } }
                }

                CompositionLocalProvider(
                    LocalSubmitFunction provides submitFunction,
                ) {
                    GatewayUiFormFieldsContent(modifier, submitFunction, allFields)
                }
            }

            @Composable
            override fun actions(modifier: Modifier) {
                val isBusy by pageWrapper.form.isBusy.collectAsState()

                val busyCreatingNewEnvironment by pageWrapper.form.isBusyCreatingNewEnvironment.collectAsState()

                val cancellable by pageWrapper.form.isCancellable.collectAsState()
                // Only an explicit true counts, so a null flag means not busy.
                val isActuallyBusy = isBusy == true || busyCreatingNewEnvironment == true

                val actions by pageWrapper.actions.collectAsState()

                // The whole action row is skipped when actions is null or empty.
                if (actions.orEmpty().isNotEmpty()) {
                    // Buttons are disabled while the form is really busy or while
                    // fakeBusyExtension is set. The inactive cancel needs the fake busy case
                    // without real busyness, and a working cancel needs real busyness, so at most
                    // one of the two appears.
                    GatewayUiFormActions(
                        actions = actions.orEmpty(),
                        enabled = !isActuallyBusy && !fakeBusyExtension,
                        modifier = modifier,
                        onActionClick = remember(onClosePageRequest) {
                            ::runAction
                        },
                        showInactiveCancel = cancellable == true && !isActuallyBusy &&
                                fakeBusyExtension,
                        onCancel = if (cancellable == true && isActuallyBusy) {
                            // The caller's extra cancel step runs before the form itself is
                            // cancelled.
                            remember(additionalCancelAction, pageWrapper) {
                                {
                                    additionalCancelAction?.invoke()
                                    pageWrapper.form.cancel()
                                }
                            }
                        } else {
                            null
                        },
                    )
                }
            }

            @Composable
            override fun heading(modifier: Modifier) {
                val title by pageWrapper.form.titleFlow.collectAsState()
                // Gives the heading the theme's h2 text style.
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.h2) {
                    GatewayUiFormHeadingContent(modifier, title)
                }
            }

            @Composable
            override fun description(modifier: Modifier) {
                // With no description, nothing is drawn.
                pageWrapper.form.description?.let {
                    val i18n = LocalI18n.current
                    GatewayUiFormDescription(it.localize(i18n), modifier)
                }
            }

            @Composable
            override fun icon(modifier: Modifier) {
                // Without an svgIcon, the slot draws nothing and starts no effect.
                val icon = pageWrapper.form.svgIcon ?: return

                // Empty icon bytes skip drawing but still reach the effect below.
                if (icon.bytes.isNotEmpty()) {
                    GatewayUiFormIcon(icon.toImageData(), modifier)
                }

                // Keyed on Unit, so it hands the icon to logMissingIcon once each time this slot
                // enters composition, not on every recomposition.
                LaunchedEffect(Unit) {
                    logMissingIcon(icon, pageWrapper)
                }
            }
        }
    }

    val currentDialog by dialogsHandler.currentDialog.collectAsState()
    // The dialog is shown alongside the content and disappears once the handler's state returns to
    // null.
    currentDialog?.let { GatewayDialog(it) }
    
    formScope.content()

    // onInit runs once when the form enters composition and onDispose once when it leaves, never
    // on recomposition.
    DisposableEffect(Unit) {
        onInit()
        onDispose {
            onDispose()
        }
    }
}

/** The page's title as the form's heading. */
@Composable
private fun GatewayUiFormHeadingContent(modifier: Modifier, title: LocalizableString) {
    // Localized with the i18n from the current composition's LocalI18n.
    Text(title.localize(LocalI18n.current), modifier)
}

/** The form's fields; Enter in a field submits through the submit function the form provides. */
@Composable
private fun GatewayUiFormFieldsContent(modifier: Modifier, submitFunction: SubmitFunction?, fields: List<UiField>) {
    // The fields reach the submit function through LocalSubmitFunction, which fields() provides
    // around this call.
    GatewayUiFormFields(fields, modifier)
}
