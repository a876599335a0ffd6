package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalCustomHeaderInfo
import com.jetbrains.toolbox.ui.window.CustomHeaderInfo

// Top spacer: uses the custom header height when a custom header is present,
// and makes that area a native window draggable area.
@Composable
fun ViewTopSpacer(
) {
    val customHeaderInfo = LocalCustomHeaderInfo.current

    // With no custom header, or a header with no height, the standard padding is used; a header
    // height of 40 gives a 40.dp spacer.
    val topPadding = customHeaderInfo?.height?.dp ?: APP_VERTICAL_PADDING

    val modifier = Modifier
        .background(Color.Transparent)
        .height(topPadding)
        .fillMaxWidth()

    // NativeWindowDraggableArea returns Unit, so the Spacer fallback runs only when
    // customHeaderInfo is null. The draggable area reuses the same modifier, so it takes up
    // exactly the spacer's size.
    customHeaderInfo?.let {
        NativeWindowDraggableArea(
            customHeader = it,
            modifier = modifier
        )
    } ?: Spacer(modifier)
}

// Hands the pointer events of this empty area to the native title bar, so that the window can be
// dragged by it.
@Composable
fun NativeWindowDraggableArea(
    customHeader: CustomHeaderInfo,
    modifier: Modifier = Modifier,
) {
    Spacer(
        modifier
            .onPointerEvent(PointerEventType.Press) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Release) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Move) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Enter) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Exit) { customHeader.passEventToNative() }
    )
}
