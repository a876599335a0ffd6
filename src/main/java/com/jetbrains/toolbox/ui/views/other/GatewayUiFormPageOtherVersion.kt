/*
 * Renders a two-pane Compose form page for a gateway connection flow: a left header pane with
 * icon, title, description and a progress circle while an action chain runs, and a right pane with
 * notifications, form fields, action buttons, a validation error and dialogs. GatewayUiForm
 * collects the page view model's flows into Compose state, routes callbacks back to the view model
 * and hands everything to GatewayUiFormPage, which only lays it out. Each field goes through
 * GatewayUiFormField, which adds fade visibility and an error tooltip, then GatewayUiFormFieldBody
 * picks the widget from the field's runtime type. GatewayUiFormActions turns the action list into
 * buttons and decides which one is drawn as the primary.
 */
package com.jetbrains.toolbox.ui.views.other

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.RadioButtonGroupField
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ActionModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Animated overload: shows the plain error text with a vertical expand on enter and a vertical
 * shrink on exit, driven only by the visible flag.
 */
@Composable
private fun ValidationError(visible: Boolean, errorMessage: String, modifier: Modifier = Modifier) {
    FadeInOut(visible = visible,
        enterAnimation = fastVerticalExpandTransition,
        exitAnimation = fastVerticalShrinkTransition) {
        ValidationError(errorMessage, modifier = modifier)
    }
}

/**
 * Reads the message from a ValidationErrorField's text flow and localizes it with the I18n from
 * LocalI18n, so the text follows every emission of that flow.
 */
@Composable
private fun ValidationError(field: ValidationErrorField, modifier: Modifier = Modifier) {
    val errorMessage by field.textState.collectAsState()
    ValidationError(errorMessage.localize(LocalI18n.current), modifier = modifier)
}

/**
 * Every overload ends here: the message is drawn as Text in the red status colour supplied through
 * WithContentColor.
 */
@Composable
private fun ValidationError(errorMessage: String, modifier: Modifier = Modifier) {
    WithContentColor(CrystalPalette.Statuses.red) {
        Text(modifier = modifier, text = errorMessage)
    }
}

/**
 * The 10dp bottom padding is chained after the caller's modifier, so with the caller's
 * size(128.dp) the padding sits inside the 128dp box.
 */
@Composable
private fun GatewayUiFormIcon(
    icon: ImageData,
    modifier: Modifier = Modifier,
) {
    AutoSizeImage(
        modifier = modifier.padding(bottom = 10.dp),
        data = icon
    )
}

/**
 * The 20dp bottom padding comes after the caller's modifier; text beyond the available space is
 * cut with an ellipsis.
 */
@Composable
private fun GatewayUiFormDescription(
    text: String,
    modifier: Modifier = Modifier,
) {

    Text(
        modifier = modifier.padding(bottom = 20.dp),
        text = text,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun GatewayUiFormFields(
    fields: List<UiField>,
    modifier: Modifier = Modifier,
) {

    // Fields are stacked top to bottom in list order, each drawn through GatewayUiFormField.
    Column(modifier) {
        fields.forEachIndexed { index, it ->
            GatewayUiFormField(it)
        }
    }
}

/**
 * Both flags are derivedStateOf values remembered per state object, so this field recomposes only
 * when the visible or error boolean actually flips, not on every change of the underlying modifier
 * or visibility value.
 */
@Composable
fun GatewayUiFormField(field: UiField) {
    val visible by remember(field.visibilityState) {
        derivedStateOf { field.visibilityState.value.isVisible }
    }

    val isError by remember(field.modifierState) {
        derivedStateOf { field.modifierState.value.isError() }
    }

    // Starts from an empty string, and an empty description draws no label row above the field.
    val descriptionText by field.descriptionState.collectAsState("")

    FadeInOut(visible = visible) {
        Column(modifier = Modifier) {
            if (descriptionText.isNotEmpty()) Text(modifier = Modifier.padding(bottom = 5.dp), text = descriptionText)
            val localI18n = LocalI18n.current
            // Keying on isError rebuilds the tooltip and the field body whenever the error flag
            // flips, so the tooltip text, read directly from modifierState.value rather than
            // collected, is refreshed; any state remembered inside the body is reset at the same
            // time.
            key(isError) {
                TooltipArea(
                    tooltip = {
                        Text(
                            modifier = Modifier.padding(4.dp),
                            text = field.modifierState.value.localizedError(localI18n) ?: ""
                        )
                    }
                ) {
                    GatewayUiFormFieldBody(field)
                }
            }
        }
    }
}

@Composable
private fun GatewayUiFormFieldBody(field: UiField) {
    // Collected for every field type, but only the property editor uses it, as the description of
    // its add button.
    val action by field.actionDescriptionState.collectAsState()
    // Dispatches on the field's runtime type; a field matching none of these branches renders
    // nothing.
    when (field) {
        is GroupHeaderField -> {
            val text by field.text.collectAsState()
            Text(modifier = Modifier.padding(top = 10.dp, start = 10.dp, bottom = 5.dp), text = text.localize())
        }

        is RadioButtonGroupField -> {
            // Two-way binding: selecting a radio button writes the index straight into
            // selectedIndexState, whose collected value then recomposes the group with the new
            // selection.
            val labels by field.labelsState.collectAsState()
            val selectedItem by field.selectedIndexState.collectAsState()

            RadioButtonGroup(
                modifier = Modifier.padding(top = 10.dp, start = 5.dp),
                options = labels,
                selectedItemIndex = selectedItem,
                onItemSelected = {
                    field.selectedIndexState.value = it
                }
            )
        }

        is TextField -> {
            // Each edit is written back into textState, and the collected value feeds the next
            // recomposition; onLogOut is passed through as currently held by the field.
            val text by field.textState.collectAsState()
            val onLogOut by field.onLogOutState.collectAsState()

            AuthenticationAwareTextField(
                text = text,
                onLogOut = onLogOut,
                onTextChange = { newText ->
                    field.textState.value = newText
                }
            )
        }

        is PropertyEditorField -> {
            val propertiesList by field.propertiesListState.collectAsState()
            // Besides the outer fade, this branch drops the editor from composition as soon as
            // visibilityState reports hidden.
            val visible by field.visibilityState.collectAsState()
            if (visible.isVisible) {
                PropertyEditor(
                    properties = propertiesList,
                    addButtonDescription = action,
                    isError = field.modifierState.collectAsState().value is FieldModifier.LocalizableError,
                    onShowTooltip = field::onShowTooltip,
                    isValueEditable = field::isValueEditable
                ) { propertyName, propertyValue, id ->
                    field.onPropertyChange(propertyName, propertyValue, id)
                }
            }
        }

        is ComboBoxField -> {
            // The selected index and nested selections are passed as state holders rather than
            // collected values, so the combo box reads and writes them itself.
            val items by field.itemsState.collectAsState()
            val onLogOut by field.onLogOutState.collectAsState()
            val floating by field.floatingStateState.collectAsState()

            AuthenticationAwareComboBox(
                modifierState = field.modifierState,
                onLogOut = onLogOut,
                items = items,
                onItemSelected = {
                    field.selectedIndexState.value = it
                    field.selectedItemsState = if (it == -1) emptyMap() else items[it].nestedElements
                },
                selectedItemIndex = field.selectedIndexState,
                selectedNestedItemsIndexes = field.selectedNestedIndexesState,
                floatingState = floating,
                isNestedEnabled = field.isNestedItemEnabled
            )
        }

        is SchemeControl -> {
            val schemes by field.schemasList.collectAsState()
            // Unlike the other fields, a pick is not written into state here but handed to
            // onSchemaSelected, and the highlighted scheme comes from the selectedSchemeId flow.
            SchemeSelector(
                modifier = Modifier.padding(top = 10.dp, start = 5.dp),
                selectedSchemeId = field.selectedSchemeId.collectAsState().value,
                schemes = schemes
            ) {
                field.onSchemaSelected(it)
            }
        }

        is BigTextField -> {
            val placeholderText by field.placeholderTextState.collectAsState()
            val text by field.textState.collectAsState()
            // Same two-way text binding as TextField, with the error flag derived from
            // LocalizableError as for the property editor.
            TextArea(
                text = text,
                onValueChange = {
                    field.textState.value = it
                },
                placeholderText = placeholderText,
                isError = field.modifierState.collectAsState().value is FieldModifier.LocalizableError
            )
        }

        is DynamicHtmlField -> {
            val componentState by field.componentState.collectAsState()
            // HTML content is given the full available size of the field's slot.
            gatewayUiHtmlContent(
                componentState,
                modifier = Modifier.fillMaxSize()
            )
        }

        else -> {}
    }
}

/**
 * Builds the footer buttons. Default actions are primary, but only while enabled or
 * showInactiveCancel is true; non-default actions always go to the overflow list. Example: with
 * one default action, enabled false and showInactiveCancel false, both lists are empty, so only
 * the placeholder Continue button is drawn.
 */
@Composable
fun GatewayUiFormActions(
    actions: List<ActionModel>,
    enabled: Boolean,
    modifier: Modifier,
    onActionClick: (ActionModel) -> Unit,
    showInactiveCancel: Boolean = false,
    onCancel: () -> Unit,
) {
    val primaryActions = remember(actions, enabled) {
        actions.filter { it.isDefault && (enabled || showInactiveCancel) }
    }
    val overflowActions = remember(actions, enabled) {
        actions.filter { !it.isDefault }
    }
    // True when no button would be drawn, which selects the placeholder below.
    val noActions = primaryActions.isEmpty() && overflowActions.isEmpty()

    SpaceBetween(
        modifier = modifier,
        start = {
            if (showInactiveCancel) {
                // The close button appears at the start only when showInactiveCancel is set, and
                // it calls onCancel.
                CloseButton(onCancel)
            }
        },
        end = {
            if (noActions) {
                // Placeholder with a no-op click, shown so the footer is not empty while no
                // actions are available.
                ContinuousAnimationPrimaryButton(text = T("ui.page.gateway.continue"), inverseColors = false, onClick = {})
            }
            primaryActions.forEachIndexed { index, action ->
                val localizedName = action.name.localize()
                // Example: for [A default, B non-default] A is drawn as a secondary button because
                // overflow is not empty, and B becomes an inverse-coloured primary; for [A
                // default] alone A is the full primary.
                if (index == primaryActions.lastIndex && overflowActions.isEmpty()) {
                    // the last primary action should be an actual primary
                    ContinuousAnimationPrimaryButton(text = localizedName, inverseColors = false, enabled = enabled, onClick = { onActionClick(action) })
                } else {
                    FormSecondaryActionButton(text = localizedName, enabled = enabled, onClick = { onActionClick(action) })
                }
            }
            overflowActions.forEachIndexed { index, action ->
                val localizedName = action.name.localize()
                // The last overflow action gets normal colours only when no primary action exists;
                // every other overflow action uses inverted colours.
                if (index == overflowActions.lastIndex && primaryActions.isEmpty()) {
                    // if there are only overflow actions, make the last one primary
                    ContinuousAnimationPrimaryButton(text = localizedName, inverseColors = false, enabled = enabled, onClick = { onActionClick(action) })
                } else {
                    ContinuousAnimationPrimaryButton(text = localizedName, inverseColors = true, enabled = enabled, onClick = { onActionClick(action) })
                }
            }
        }
    )
}

@Composable
fun GatewayUiForm(
    viewModel: GatewayUiFormVM,
    onCloseRequest: (() -> Unit)? = null,
    onClosePageRequest: (() -> Unit)? = null,
    onOpenDialog: (VM?) -> Unit,
    onFinish: (() -> Unit)? = null,
    onInit: (() -> Unit)? = null,
    onDispose: () -> Unit = {},
) {
    // runs an enabled action and closes the page if the action asks for it
    fun runAction(action: ActionModel) {
        // The && chain short-circuits, so run() is never called on a disabled action, and the page
        // closes only when run() returns true and the action asks for it.
        if (action.enabled && action.run() && action.shouldClosePage) {
            onClosePageRequest?.invoke()
        }
    }

    // The page is read once per composition; when it is null each flow below falls back to a
    // remembered default: no fields, buttons disabled and no chain running.
    val page = viewModel.pageState.value

    val fields by page?.fields?.collectAsState()
        ?: remember { mutableStateOf(emptyList<UiField>()) }

    val dialog by viewModel.dialogState.collectAsState()

    // depends on only chainedActionEnabledState so a new page passed on action chain is collected
    val buttonsEnabled by page?.chainedActionEnabledState?.collectAsState()
        ?: remember { mutableStateOf(false) }

    val chain by page?.hasChainedActionState?.collectAsState()
        ?: remember { mutableStateOf(false) }

    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, so onInit runs once when the form enters composition and onDispose once when
    // it leaves, not on page changes.
    DisposableEffect(Unit) {
        onInit?.invoke()
        onDispose { onDispose() }
    }

    GatewayUiFormPage(
        hasChainedAction = chain,
        buttonsEnabled = buttonsEnabled,
        onCloseRequest = onCloseRequest,
        onOpenUrl = { viewModel.openUrl(it) },
        onActionClicked = {
            if (buttonsEnabled) {
                // Clicks are ignored unless the chained-action state currently enables the
                // buttons, even if a button was drawn enabled.
                runAction(it)
            }
        },
        onFinish = onFinish,
        onShowDialog = { viewModel.openDialog(it) },
        onAdviceUnderstood = { coroutineScope.launch { viewModel.onSshSecurityWarningAdviceUnderstood() } },
        onContentInitialized = { viewModel.onContentInitialized() },
        pageVM = page,
        fields = fields,
        dialogsState = dialog,
        onOpenDialog = onOpenDialog
    )
}

/**
 * Pure layout: every value comes from parameters or from flows on pageVM, and each header element
 * is skipped when pageVM is null.
 */
@Composable
@Suppress("unused")
fun GatewayUiFormPage(
    hasChainedAction: Boolean,
    buttonsEnabled: Boolean,
    onCloseRequest: (() -> Unit)? = null,
    onOpenUrl: (String) -> Unit,
    onActionClicked: (ActionModel) -> Unit,
    onFinish: (() -> Unit)? = null,
    onShowDialog: (GatewayUiDialogsHandler.DialogModel) -> Unit,
    onAdviceUnderstood: () -> Unit,
    onContentInitialized: () -> Unit,
    pageVM: GatewayUiFormVM?,
    fields: List<UiField>,
    dialogsState: GatewayUiDialogsHandler.DialogModel?,
    onOpenDialog: (VM?) -> Unit
) {

    val logoState = pageVM?.iconState?.collectAsState()
    val pageTitleState = pageVM?.pageTitleState?.collectAsState()
    val descriptionState = pageVM?.description?.collectAsState()

    val enabled by pageVM?.enabledState?.collectAsState() ?: remember { mutableStateOf(false) }
    // A null page or error state counts as no error; a null message becomes an empty string at the
    // ValidationError call below.
    val error = pageVM?.errorState?.collectAsState()?.value?.visible ?: false
    val errorMessage by pageVM?.errorMessage?.collectAsState() ?: remember { mutableStateOf(null) }

    val actions = pageVM?.actions ?: emptyList()

    // Header and content split the row 5 to 8, so the header gets 5/13 of the width and the
    // content 8/13.
    val headerWeight = remember { 5f }

    val contentWeight = remember { 8f }
    val actionsWeight = remember { 1f }
    Row(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxHeight().weight(headerWeight).gradientBackground().padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            logoState?.let {
                GatewayUiFormIcon(
                    icon = it.value,
                    modifier = Modifier.size(128.dp)
                )
            }
            pageTitleState?.let {
                Text(
                    modifier = Modifier.padding(bottom = 5.dp),
                    text = it.value.localize(),
                    maxLines = 3,
                    style = CrystalTextStyles.Header.Big,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            descriptionState?.let {
                GatewayUiFormDescription(it.value.localize(),
                    modifier = Modifier
                        .width(248.dp)
                        .padding(top = 10.dp, bottom = 10.dp),

                    )
            }
            // While an action chain runs, the header shows an expanding progress circle recoloured
            // with Teal400 for its x2Static colour.
            if (hasChainedAction) {
                ExpandingProgressCircle(style = LoadingCircleStyle.Default.copy(colors = LoadingCircleColors.Default.copy(x2Static = Teal400)))
            }
        }
        Column(
            Modifier.fillMaxHeight().weight(contentWeight).padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // The notification area and the security advice are shown only when pageVM is present.
            if (pageVM != null) {
                GatewayUiHtmlNotificationAreaContent(
                    handler = pageVM.warningNotificationHandler,
                    notificationCountState = pageVM.warningNotificationCountState
                )
            }

            // Shown only when the flag is explicitly true; a null page yields null and hides the
            // advice.
            if (pageVM?.showSshSecurityAdvice?.value == true) {
                SshConnectionsSecurityWarningMessage {
                    onAdviceUnderstood()
                }
            }

            // The fields take the weighted remaining height, which pushes the footer to the bottom
            // of the content column.
            GatewayUiFormFields(fields = fields,
                modifier = Modifier.fillMaxWidth().weight(contentWeight))

            Column(verticalArrangement = Arrangement.Bottom) {
                // The 48dp footer row splits its width 1 to 1 between the attribution text and the
                // action buttons.
                Columns(
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    left = actionsWeight.toInt(),
                    right = 1,
                    spaceBetweenFirstAndSecond = 10.dp,
                    first = {
                        Column(
                            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "Powered by Example Vendor",
                                modifier = Modifier.requiredWidth(200.dp)
                            )
                            // Clicking the row opens the about page through onOpenUrl, which
                            // GatewayUiForm routes to the view model.
                            Row(
                                modifier = Modifier
                                    .onClick(setCursor = true) {
                                        onOpenUrl("https://gateway.example/about")
                                    },
                            ) {
                                Text("Licenses, Tools & Resources")
                            }
                        }
                    },
                    second = {
                        if (actions.isNotEmpty()) {
                            // The buttons follow buttonsEnabled from the chained-action state
                            // rather than enabledState, and a close button is offered exactly when
                            // onFinish was supplied.
                            GatewayUiFormActions(
                                actions = actions,
                                enabled = buttonsEnabled,
                                modifier = Modifier,
                                onActionClick = { action -> onActionClicked(action) },
                                showInactiveCancel = onFinish != null,
                                onCancel = {
                                    onFinish?.invoke()
                                },
                            )
                        }
                    }
                )
                // The negative 15dp offset draws the error upward, overlapping the bottom of the
                // footer row.
                ValidationError(
                    visible = error,
                    errorMessage = errorMessage?.localize(LocalI18n.current) ?: "",
                    modifier = Modifier.wrapContentWidth().offset(y = -15.dp)
                )
            }

            // The dialog is composed last in the content column; submitting it calls
            // onCloseRequest.
            GatewayUiDialog(submit = onCloseRequest, onShowDialog = onShowDialog, dialogsState = dialogsState, onOpenDialog = onOpenDialog)
        }
    }
    // Called directly in the composable body, so the view model is notified on every recomposition
    // of the page, not just the first.
    onContentInitialized()
}
