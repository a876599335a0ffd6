/*
 * Three composables place caller content in a view layout, and each one passes its background
 * colors to BackgroundColorsEffect after emitting that layout. GatewayView hands everything to
 * View with the wide flag fixed. GatewayViewWithMainHeader builds its own Column, adds
 * NarrowMainHeader only for narrow layouts, and also sets the screen title. GatewayViewHeadless
 * renders only ViewBody, with no title or footer.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.unknownBackgroundColors
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.views.NarrowMainHeader
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.geometry.unit

/**
 * Default footer padding for GatewayView, one unit on both axes.
 */
private val GatewayViewFooterPaddings = PaddingValues(
    horizontal = 1.unit,
    vertical = 1.unit,
)

@Composable
fun GatewayView(
    viewTitle: ViewTitle,
    modifier: Modifier = Modifier,
    backgroundColors: BackgroundColors,
    footerModifier: Modifier = Modifier,
    footerVisible: Boolean = true,
    footerPaddings: PaddingValues = GatewayViewFooterPaddings,
    footerContent: @Composable (() -> Unit)? = null,
    onFooterAnimationEnd: ((isVisible: Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = DefaultViewContentPaddings,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Arguments are passed by position, so they must stay in View's parameter order; reordering
    // View's parameters could hand the fixed true, or footerVisible, to the wrong Boolean without
    // a compile error.
    View(
        viewTitle,
        modifier,
        footerModifier,
        // gateway views are always laid out as wide views
        true,
        footerVisible,
        footerPaddings,
        footerContent,
        onFooterAnimationEnd,
        contentPaddings,
        content
    )
    BackgroundColorsEffect(backgroundColors)
}

@Composable
fun GatewayViewWithMainHeader(
    isWide: Boolean,
    viewTitle: ViewTitle,
    selfUpdates: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    backgroundColors: BackgroundColors,
    contentPaddings: PaddingValues = DefaultViewContentPaddings,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ViewTopSpacer()
        // A narrow layout stacks the header and an APP_VERTICAL_PADDING spacer above the body; a
        // wide layout goes straight from the top spacer to the body.
        if (!isWide) {
            NarrowMainHeader(
                selfUpdates,
                providerSelectorViewModel,
            )
            Spacer(Modifier.height(APP_VERTICAL_PADDING))
        }
        // weight(1f) gives the body all Column height left after the top spacer and the optional
        // header.
        ViewBody(
            paddingValues = contentPaddings,
            modifier = Modifier.weight(1f),
            content = content,
        )
    }
    // Only this variant sets the title through ScreenTitleEffect; GatewayView hands viewTitle to
    // View instead.
    ScreenTitleEffect(viewTitle = viewTitle)
    BackgroundColorsEffect(backgroundColors)
}

/**
 * Both defaults let a caller pass only content: unknownBackgroundColors and one-unit padding on
 * every side.
 */
@Composable
fun GatewayViewHeadless(
    backgroundColors: BackgroundColors = unknownBackgroundColors,
    contentPaddings: PaddingValues = PaddingValues(1.unit),
    content: @Composable ColumnScope.() -> Unit,
) {
    // ViewBody is emitted directly, without the top spacer, header or footer that the other two
    // variants add.
    ViewBody(
        paddingValues = contentPaddings,
        content = content,
    )
    BackgroundColorsEffect(backgroundColors)
}
