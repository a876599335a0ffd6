/*
 * Renders a provider-supplied form page in Compose. GatewayUiPage first requires a provider view
 * model, then passes error notification, dialogs and page closing into GatewayUiForm. Inside the
 * form it collects the provider state, title, fields and busy flag and hands them to
 * GatewayUiPageBody, which lays out the form scope's icon, description, fields and actions in a
 * scrollable column. Smaller composables draw single pieces: fields that fade with their
 * visibility flow, validation errors and call-to-action rows. Each reads its state flows through
 * collectAsState, so a flow change recomposes only the piece that reads it.
 */
@file:JvmName("GatewayUiPageKt")
@file:JvmMultifileClass

package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.ui.components.ImageFromData
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import com.jetbrains.toolbox.ui.LocalUseBackgroundEffects
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.ui.components.layout.BackgroundColorsEffect
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * Holds an optional submit callback for descendants; it is null wherever no ancestor provides one.
 */
internal val LocalSubmitFunction = compositionLocalOf<(() -> Unit)?> { null }

@Composable
internal fun GatewayUiFormIcon(icon: ImageData, modifier: Modifier = Modifier) {
    ImageFromData(
        icon,
        modifier.size(8.unit),
    )
}

@Composable
internal fun GatewayUiFormDescription(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(0.8f),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        SecondaryText(text)
    }
}

@Composable
fun GatewayUiFormFields(fields: List<UiField>, modifier: Modifier = Modifier) {
    // Fields are stacked 1.5 units apart in list order.
    VerticalZebra(1.5.unit, modifier = modifier) {
        fields.forEach { field ->
            GatewayUiFormField(field)
        }
    }
}


@Composable
fun GatewayUiFormField(field: UiField) {
    // Each field collects its own visibility flow, so toggling one field animates only that field
    // with a vertical expand or shrink.
    val visibility by field.visibility.collectAsState()

    FadeInOut(
        visibility,
        enter = fastVerticalExpandTransition,
        exit = fastVerticalShrinkTransition,
    ) {
        GatewayUiFormFieldBody(field)
    }

}

@Composable
internal fun ValidationError(
    visible: Boolean,
    errorMessage: String,
    modifier: Modifier = Modifier
) {
    // The fully qualified name targets the shared component rather than the same-named overloads
    // in this file; here `visible` drives its isParentFocused flag.
    com.jetbrains.toolbox.ui.components.ValidationError(
        isParentFocused = visible,
        errorText = errorMessage,
        modifier = modifier
    )
}

@Composable
internal fun ValidationError(field: ValidationErrorField, modifier: Modifier = Modifier) {
    val errorMessage by field.textState.collectAsState()
    // The message is localized with the current i18n on each recomposition. An empty result hides
    // the error, so clearing the field's text state removes it.
    val message = errorMessage.localize(LocalI18n.current)
    ValidationError(
        visible = message.isNotEmpty(),
        errorMessage = message,
        modifier = modifier
    )
}

@Composable
internal fun ValidationError(errorMessage: String, modifier: Modifier = Modifier) {
    // This overload always shows the error by passing isParentFocused as true.
    com.jetbrains.toolbox.ui.components.ValidationError(
        isParentFocused = true,
        errorText = errorMessage,
        modifier = modifier
    )
}

/**
 * Page that hosts a provider's custom UI form. Closes itself when there is no
 * provider view model to show it for.
 */
@Composable
fun GatewayUiPage(viewModel: GatewayUiPageViewModel, devEnvironmentProviderViewModel: DevEnvironmentProviderViewModel?, dialogsHandler: GatewayUiDialogsHandler) {
    val navigator = LocalNavigator.current
    // Without a provider view model the page closes itself during composition and renders nothing.
    if (devEnvironmentProviderViewModel == null) {
        navigator.closePage()
        return
    }

    val pageViewModel = viewModel.pageWrapper
    val coroutineScope = rememberCoroutineScope()
    val showErrorIfNeeded = commonErrorNotifierForProvider(coroutineScope, devEnvironmentProviderViewModel, navigator)
    // Keying remember on the navigator keeps one close lambda across recompositions and rebuilds
    // it only when the navigator changes.
    val closePage = remember(navigator) { { navigator.closePage() } }
    GatewayUiForm(
        model = viewModel,
        notifyError = showErrorIfNeeded,
        dialogsHandler = dialogsHandler,
        onClosePageRequest = closePage
    ) {
        val state by devEnvironmentProviderViewModel.state.collectAsState()
        val title by pageViewModel.title.collectAsState()
        // The list is rebuilt on each recomposition. The island color is provided only when
        // background effects are on; otherwise the empty spread leaves the locals unchanged.
        val localValues = mutableListOf<ProvidedValue<*>>().apply {
            if (LocalUseBackgroundEffects.current) {
                add(LocalIslandColor provides state.islandColors.asCrystalThemeColor())
            }
        }
        val fields by pageViewModel.fields.collectAsState()
        // This reads the busy flag through viewModel.pageWrapper, the same object held as
        // pageViewModel.
        val isBusy by viewModel.pageWrapper.form.isBusy.collectAsState()
        CompositionLocalProvider(*localValues.toTypedArray()) {
            // Passing the GatewayUiForm receiver lets the body call the form's icon, description,
            // fields and actions slots.
            GatewayUiPageBody(title, state, isBusy, this@GatewayUiForm, fields)
        }
    }
}

/**
 * The page itself: the form's title heads the view over the provider's background, then the
 * form's icon, description, fields and actions; a busy page with no fields yet shows a loader
 * in their place.
 */
@Composable
private fun GatewayUiPageBody(
    title: LocalizableString,
    state: ProviderViewState,
    isBusy: Boolean,
    form: GatewayUiFormScope,
    fields: List<UiField>,
) {
    BackgroundColorsEffect(state.backgroundColors)
    View(viewTitle = ViewTitle(title)) {
        VerticalScrollableLayout(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(1.5.unit)) {
                form.icon()
                form.description()
                // The loader appears only while busy with no fields. Once any field arrives, the
                // fields render even if the form is still busy, and an idle form with no fields
                // renders its empty fields slot.
                if (isBusy && fields.isEmpty()) Loader() else form.fields()
                form.actions()
            }
        }
    }
}

@Composable
internal fun CallToAction(field: CallToActionField) {
    val text by field.textState.collectAsState()
    val action by field.actionState.collectAsState()
    val i18n = LocalI18n.current
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
        HorizontalZebra(0.75.unit, Modifier.fillMaxWidth().padding(bottom = 1.unit)) {
            // The link shows the action's localized label, is disabled when isEnabled is false,
            // and calls run on click.
            action.let { Link(it.label.localize(i18n), enabled = it.isEnabled, onClick = { it.run() }) }
            // The text is drawn at 80% of the body2 text color's alpha, which sets it apart from
            // the link.
            Text(text.localize(i18n), color = LocalTextStyle.current.color.copy(alpha = 0.8f))
        }
    }
}
