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

/**
 * Defaults to null, so readers must cope with no submit function being provided.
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
    VerticalZebra(1.5.unit, modifier = modifier) {
        fields.forEach { field ->
            GatewayUiFormField(field)
        }
    }
}


@Composable
fun GatewayUiFormField(field: UiField) {
    // Collecting the visibility state recomposes this field whenever it changes, so hiding or
    // showing a field needs no work from its parent.
    val visibility by field.visibility.collectAsState()

    // Vertical expand and shrink make the neighbouring fields slide into place instead of jumping
    // when this field appears or disappears.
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
    com.jetbrains.toolbox.ui.components.ValidationError(
        isParentFocused = visible,
        errorText = errorMessage,
        modifier = modifier
    )
}

@Composable
internal fun ValidationError(field: ValidationErrorField, modifier: Modifier = Modifier) {
    val errorMessage by field.textState.collectAsState()
    val message = errorMessage.localize(LocalI18n.current)
    ValidationError(
        visible = message.isNotEmpty(),
        errorMessage = message,
        modifier = modifier
    )
}

/**
 * Always visible, even when errorMessage is empty.
 */
@Composable
internal fun ValidationError(errorMessage: String, modifier: Modifier = Modifier) {
    com.jetbrains.toolbox.ui.components.ValidationError(
        isParentFocused = true,
        errorText = errorMessage,
        modifier = modifier
    )
}
