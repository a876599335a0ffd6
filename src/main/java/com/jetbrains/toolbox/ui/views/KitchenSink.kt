/*
 * Builds the debug gallery screen. It takes one view model from the tool view manager, remembered
 * per `ui`, and lays out titled sections in a scrolling column. Buttons and links call that view
 * model directly. The installed-tools list is collected from its state, so the list redraws when
 * the tools change. Other sections are drawn by the snackbar controls, whose state is held by the
 * caller and passed in, and by an SVG preview built from text the user pastes. A separate renderer
 * draws the shared kitchen-sink content entity as one line of secondary text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.rhizome.EntityRenderer
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.i18n.notr

/**
 * The debug gallery (Ctrl/Cmd+K): the app's test actions (reset onboarding, test windows and
 * popups, hide and show the window, sign out of the organization) and the UI components in their
 * states.
 */
@Composable
internal fun KitchenSink(ui: ToolboxUi) {
    // Keying on `ui` keeps one view model for as long as the same `ui` is passed. A different `ui`
    // gets a new view model.
    val viewModel = remember(ui) { ui.toolViewManager.kitchenSink() }
    // Delegating with `by` reads the current list on each recomposition, so adding or removing a
    // tool redraws the section below.
    val installedTools by viewModel.installedTools.collectAsState()
    View(viewTitle = ViewTitle(notr("Kitchen Sink"))) {
        VerticalScrollableLayout(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(1.5.unit)) {
                Section("Actions") {
                    Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                        Button("Reset onboarding", onClick = viewModel::resetOnboarding)
                        Button("Basic popup", onClick = viewModel::showBasicPopup)
                        Button("Test window", onClick = viewModel::showTestWindow)
                        Button("Test dialog", onClick = viewModel::showTestDialog)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                        Button("Hide and show the window", onClick = viewModel::hideAndShowWidget)
                        Button("Sign out of the organization", onClick = viewModel::ideServicesSignOut)
                    }
                }
                Section("Installed tools") {
                    for (tool in installedTools) {
                        Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
                            Text("${tool.name} ${tool.version}")
                            // Each row's lambda captures its own `tool`, so the popup opens for
                            // the channel of the row that was clicked.
                            Link("Project popup", onClick = { viewModel.showIdeProjectPopup(tool.channelId.value) })
                        }
                    }
                }
                Section("Badges") { Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) { KitchenSinkBadgeRow() } }
                Section("Inputs") {
                    Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
                        kitchenSinkInputDisabled()
                        kitchenSinkContextHelpIcon()
                    }
                }
                Section("Snackbars") { Row { KitchenSinkSnackbarRow() } }
                Section("SVG") {
                    val svgText = remember { mutableStateOf(TextFieldValue("")) }
                    // The trimmed text drives both the decoding choice below and the image call.
                    // If Base64 decoding throws, `runCatching` falls back to an empty byte array
                    // instead of failing the composition. For example, `<svg/>` is turned into its
                    // UTF-8 bytes as it stands.
                    val text = svgText.value.text.trim()
                    // Pasted markup is taken as it is, anything else as its Base64 form.
                    val bytes = if (text.startsWith("<")) text.encodeToByteArray()
                                else runCatching { Base64.getMimeDecoder().decode(text) }.getOrDefault(ByteArray(0))
                    // The helper returns a composable, and the trailing `()` calls it in place.
                    // `svgText` is passed along so edits made there land in this section's
                    // remembered state and rebuild the bytes above.
                    kitchenSinkSvgContent(ImageData(bytes, ImageData.Type.SVG, false).image(text), svgText)()
                }
            }
        }
    }
}

/**
 * Puts a subtitle-styled title over its content, half a unit apart. The content runs in the
 * column's scope, so its children stack vertically.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(0.5.unit)) {
        Text(title, style = MaterialTheme.typography.subtitle1)
        content()
    }
}

/**
 * The snackbar row's controls: Show posts a snackbar with the typed text (or the default one),
 * with or without actions; Dismiss takes the last one down.
 */
@Composable
internal fun SnackbarZebraContent(
    coroutineScope: CoroutineScope,
    manager: SnackbarManager,
    snackbarText: TextFieldValue,
    defaultSnackbarText: String,
    onlyText: Boolean,
    onOnlyTextChange: (Boolean) -> Unit,
    snackbarInfo: SnackbarInfo?,
    onSnackbarInfoChange: (SnackbarInfo?) -> Unit,
) {
    // An empty text field falls back to the default text. The new info is handed to the caller
    // before the launch, so Dismiss turns on right away, while `showSnackbar` suspends in the
    // caller's scope.
    Button("Show") {
        val text = snackbarText.text.ifEmpty { defaultSnackbarText }
        val info = manager.test(text, onlyText)
        onSnackbarInfoChange(info)
        coroutineScope.launch { manager.showSnackbar(info) }
    }
    Checkbox("Only text", checked = onlyText, onCheckedChange = onOnlyTextChange)
    // Only the most recently shown snackbar is kept, because each Show overwrites it. Dismiss
    // closes that one snackbar and then clears it, which turns the button off until the next Show.
    Button("Dismiss", enabled = snackbarInfo != null) {
        snackbarInfo?.let { coroutineScope.launch { manager.closeSnackbar(it) } }
        onSnackbarInfoChange(null)
    }
}

/**
 * Draws the kitchen sink's content entity that the frontend process shares through the rhizome
 * database.
 */
class KitchenSinkRhizomeRenderer : EntityRenderer<KitchenSinkRhizomeContentEntity> {
    @Composable
    override fun render(entity: KitchenSinkRhizomeContentEntity, modifier: Modifier) {
        // The entity's `eid` is the only field shown, so each entity is drawn as one numbered
        // line.
        SecondaryText("Kitchen sink content #${entity.eid}", modifier)
    }
}
