/*
 * Renders project rows for a list with Compose. Project builds a clickable MiddleItem for a real
 * project and tracks two states: keyboard focus and a context-menu flag, both passed to the
 * caller's action slot. Focus, set in the item's onFocusChanged, also decides the "Selected" test
 * tag and whether the hide shortcut is active. A tooltip explains a missing path only when the
 * project is marked deleted and the caller allows it. ProjectStub and ProjectStubDescription draw
 * a placeholder row, with no click handler, from an environment hint's project stub.
 */
package com.jetbrains.toolbox.ui.components.projects

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.components.ToolIcon
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.onClick
import androidx.compose.foundation.PointerMatcher
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.testTag
import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.navigation.projectHide
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState

import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun Project(
    project: ProjectViewState,
    onClick: (() -> Unit),
    onHide: (() -> Unit),
    itemContentPaddings: PaddingValues,
    modifier: Modifier = Modifier,
    titleContent: (@Composable () -> Unit),
    actionContent: (@Composable RowScope.(Boolean, MutableState<Boolean>) -> Unit),
    descriptionContent: (@Composable ColumnScope.() -> Unit),
    showTooltipForDeleted: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    size: ItemSize = ItemSize.SM
) {
    val i18n = LocalI18n.current

    // Held here and shared with actionContent so that a secondary click and the action slot read
    // the same flag; it starts false, and this composable only ever sets it to true.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    var hasFocus by remember { mutableStateOf(false) }

    // takeIf yields null unless showTooltipForDeleted and project.deleted are both true, so a live
    // project gets TooltipArea(null).
    val tooltipText = trl("Cannot open the project. The specified path does not exist.")
        .takeIf { showTooltipForDeleted && project.deleted }

    TooltipArea(tooltipText?.localize(i18n)) {
        MiddleItem(
            modifier = modifier
                .onClick(
                    matcher = PointerMatcher.mouse(PointerButton.Secondary),
                    onClick = {
                        contextMenuExpandedState.value = true
                    }
                )
                .onFocusChanged {
                    // hasFocus also counts focus on a child, so the row stays marked as focused
                    // while focus moves into its own action controls.
                    hasFocus = it.isFocused || it.hasFocus
                }
                .let {
                    // The tag is added only while the row holds focus, so tests can find the
                    // current row by "Selected".
                    if (hasFocus) it.testTag("Selected") else it
                },
            title = { titleContent() },
            description = { Column { descriptionContent() } },
            contentPadding = itemContentPaddings,
            action = { actionContent(hasFocus, contextMenuExpandedState) },
            size = size,
            onClick = onClick,
            leadingIcon = { ProjectIcon(project.iconData, deleted = project.deleted) },
            interactionSource = interactionSource
        )
        // The projectHide shortcut is subscribed only inside this condition, so pressing it calls
        // onHide for the focused row and no other.
        if (hasFocus) {
            DisposableShortcutSubscription(Unit) {
                addShortcut(projectHide) { onHide() }
            }
        }
    }
}

/**
 * No onClick or interaction source is passed to MiddleItem, so a stub row has no click handling of
 * its own.
 */
@Composable
fun ProjectStub(
    projectStub: EnvironmentHintViewState.ProjectStubViewState,
    itemContentPaddings: PaddingValues,
    size: ItemSize = ItemSize.SM,
) {
    MiddleItem(
        title = {
            ItemTitle(projectStub.name)
        },
        size = size,
        contentPadding = itemContentPaddings,
        leadingIcon = {
            WithBadge(Badge.None) {
                ProjectIcon(projectStub.iconData)
            }
        },
        description = { ProjectStubDescription(projectStub) }
    )
}

@Composable
fun ProjectStubDescription(projectStub: EnvironmentHintViewState.ProjectStubViewState) {
    val textAlpha by animateFloatAsState(1f, defaultTween())
    HorizontalZebra(spacing = getUnit(1)) {
        // The app label is shown only when appName is non-null. Inside it the icon is optional
        // too, so a name without appIcon shows as text alone.
        if (projectStub.appName != null) {
            TooltipArea(text = projectStub.appName) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    projectStub.appIcon?.let { ToolIcon(it, size = 2.unit) }
                    Text(projectStub.appName)
                }
            }
        }
        // The description is drawn after the optional app label in the same HorizontalZebra,
        // spaced one unit apart. It is always present, even when appName is null.
        Box(contentAlignment = Alignment.TopStart) {
            Text(
                projectStub.description,
                modifier = Modifier.alpha(textAlpha)
            )
        }
    }
}
