package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import org.jetbrains.crystal.decorations.focusClearer
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * No top padding, so the body starts directly under the header.
 */
val DefaultViewContentPaddings: PaddingValues = PaddingValues(start = 1.unit, end = 1.unit, bottom = 1.unit)
/**
 * Public so footers placed elsewhere can line up with the app-wide padding.
 */
val DefaultViewFooterPaddings: PaddingValues = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = APP_VERTICAL_PADDING)
private val GatewayViewFooterPaddings = PaddingValues(horizontal = 1.unit, vertical = 1.unit)
private val ViewSeparatorDefaultPadding = PaddingValues(horizontal = 0.unit, vertical = 2.5.unit)

// Lays out a header, a body filling the remaining height and an optional footer.
@Composable
fun IslandView(
    viewTitle: ViewTitle,
    backLink: @Composable () -> Unit = { NavigateBackLink() },
    footerVisible: Boolean = true,
    footerContent: @Composable (() -> Unit)? = null,
    onFooterAnimationEnd: ((Boolean) -> Unit)? = null,
    islandPaddings: PaddingValues = DefaultViewContentPaddings,
    content: @Composable () -> Unit,
) {
    Column(Modifier.focusClearer()) {
        ViewHeader(viewTitle, backLink)
        // weight(1f) gives the body all the height the header leaves over. The footer is handed to
        // the body rather than placed in this Column, so it sits inside the island paddings.
        IslandViewBody(
            Modifier.padding(islandPaddings).weight(1f),
            content = content,
            footer = {
                IslandViewFooter(
                    visible = footerVisible,
                    onAnimationEnd = onFooterAnimationEnd,
                    content = footerContent
                )
            }
        )
    }
}

/**
 * A horizontal line between the parts of a view.
 */
@Composable
fun ViewSeparator(padding: PaddingValues = ViewSeparatorDefaultPadding) {
    Divider(modifier = Modifier.padding(padding), color = CrystalPalette.General.separator.current)
}
