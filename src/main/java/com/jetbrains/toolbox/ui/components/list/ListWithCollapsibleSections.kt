package com.jetbrains.toolbox.ui.components.list

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A list built of collapsible sections (see collapsibleSection): section headers get
 * [sectionPadding] and, with [stickyHeaders], stay at the top while their items scroll under them.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ListWithCollapsibleSections(
    items: List<ListItem>,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(),
    sectionPadding: PaddingValues = PaddingValues(),
    stickyHeaders: Boolean = false,
) {
    LazyColumn(modifier, state = listState, contentPadding = contentPadding) {
        for (item in items) {
            if (item.isHeader && stickyHeaders) {
                stickyHeader(key = item.key) { item.content(Modifier.fillMaxWidth().padding(sectionPadding)) }
            } else {
                item(key = item.key) {
                    item.content(if (item.isHeader) Modifier.fillMaxWidth().padding(sectionPadding) else Modifier.fillMaxWidth())
                }
            }
        }
    }
}
