/*
 * Renders a chat message box: a text field and a send/stop button in one row, with an optional
 * warning above it. `MessageInput` keeps the message text, attachment list, warning text and focus
 * state in remembered state. It passes those same state objects to the key handler, the decoration
 * box and the send button content, so all of them read and change one shared copy.
 * `onSendMessageInternal` reads the text and then resets that state. `processAttachments` turns
 * the clipboard's image or first file into one attachment, and the remaining declarations hold
 * colours, size limits and tooltip placement used by the UI.
 */
package com.jetbrains.toolbox.ui.views.chat.components.message.input

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.common.mime.FileMatcherManager
import com.jetbrains.toolbox.common.mime.MediaType
import com.jetbrains.toolbox.common.mime.MediaTypes
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.WarningMessage
import com.jetbrains.toolbox.ui.icons.Gateway
import com.jetbrains.toolbox.ui.icons.IconButton
import com.jetbrains.toolbox.ui.icons.gateway.close

import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.clipboard.AttachmentTypes
import org.jetbrains.crystal.clipboard.ClipboardImpl
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.LocalIconPainter
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * The message input component that allows attaching any additional information and images
 */
@Composable
fun MessageInput(
  enabled: Boolean = true,
  modifier: Modifier = Modifier,
  textFieldModifier: Modifier = Modifier,
  contentPadding: PaddingValues = PaddingValues(1.25.unit),
  singleLine: Boolean = false,
  sendButtonTooltipPlacement: TooltipPlacement = SendButtonTooltipPlacement,
  onSendMessage: (String) -> Unit
) {
  val i18n = LocalI18n.current
  // Holds text together with selection and cursor, and `remember` keeps it across recompositions;
  // it is cleared only by code that assigns a new value.
  val message = remember { mutableStateOf(TextFieldValue("")) }
  val attachments = remember { mutableStateListOf<ChatAttachmentModel>() }
  // A blank value hides the warning, and any non-blank text shows it above the input row.
  val notification = remember { mutableStateOf("") }
  val isFocused = remember { mutableStateOf(false) }
  val focusRequester = remember { FocusRequester() }

  // Keyed on `enabled`, so it runs on first composition and again on each change; focus is
  // requested only when the new value is true.
  LaunchedEffect(enabled) {
    if (enabled) {
      focusRequester.requestFocus()
    }
  }

  if (notification.value.isNotBlank()) {
    WarningMessage {
      Text(notification.value)
      // Keyed on `Unit`, this starts once each time the warning enters composition. It is
      // cancelled when the notification turns blank and the block leaves composition. The effect
      // body comes from `notificationEffect`, which is given the same state.
      LaunchedEffect(Unit, notificationEffect(notification))
    }
  }

  HorizontalZebra(
    spacing = 1.25.unit,
    modifier = modifier
      .fillMaxWidth()
      .background(CrystalPalette.General.hover.current, RoundedCornerShape(1.unit))
      .padding(contentPadding)
  ) {
    // `weight(1f)` gives the field all width left after the button box, and `heightIn` keeps its
    // height between 2 and 16 units as text grows.
    BasicTextField(
      value = message.value,
      onValueChange = { message.value = it },
      modifier = textFieldModifier
        .padding(0.5.unit)
        .align(Alignment.CenterVertically)
        .heightIn(textFieldMinHeight, textFieldMaxHeight)
        .weight(1f)
        .onPreviewKeyEvent(
          remember(singleLine, onSendMessage, i18n) {
            // The handler is rebuilt only when `singleLine`, `onSendMessage` or `i18n` changes.
            // The state objects are remembered instances that never change identity, so they need
            // not be keys. Without these keys, a new callback would be ignored in favour of the
            // captured old one.
            messageInputKeyHandler(
              singleLine,
              message,
              attachments,
              onSendMessage,
              notification,
              i18n
            )
          }
        )
        .focusRequester(focusRequester)
        .onFocusChanged { isFocused.value = it.isFocused },
      enabled = enabled,
      readOnly = false,
      textStyle = MaterialTheme.typography.body1.copy(color = CrystalPalette.General.primaryText.current),
      singleLine = singleLine,
      cursorBrush = SolidColor(CrystalPalette.General.primaryText.current),
      decorationBox = messageInputDecorationBox(attachments, message)
    )

    Box(
      modifier = Modifier.align(Alignment.CenterVertically)
    ) {
      // Both buttons sit in the same `Box` and overlap, so the two fades swap send (enabled) for
      // stop (disabled) in the same spot.
      FastFadeInOut(visible = enabled) {
        sendButtonContent(sendButtonTooltipPlacement, onSendMessage, attachments, message)
      }
      FastFadeInOut(visible = !enabled) {
        MessageInputStopButton()
      }
    }
  }
}

/**
 * Returns true for every argument, so no media type is rejected.
 */
private fun isSupported(mediaType: MediaType): Boolean = true

/**
 * Reads the clipboard once and returns true after appending exactly one attachment. An image takes
 * priority over files, and from a file list only the first entry is used. It returns false when
 * the clipboard content is null or matches neither case.
 */
private fun processAttachments(append: (ChatAttachmentModel) -> Unit): Boolean {
  val content = ClipboardImpl.content

  content
    ?.getData(AttachmentTypes.Image.IMAGE)
    ?.let { image ->
      append(ChatAttachmentModel.Image("", image))
      // This is a non-local return out of the inline `let`, so the file check is skipped once an
      // image is found.
      return true
    }

  content
    ?.getData(AttachmentTypes.Application.FILES)
    ?.firstOrNull()
    ?.let { file ->
      val mediaType = FileMatcherManager.getMediaType(file) ?: MediaTypes.Text.PLAIN
      append(ChatAttachmentModel.File(file, mediaType))
      return true
    }

  // URIs from the clipboard are not turned into attachments
  if (content?.getData(AttachmentTypes.Text.URI) != null) {
    return false
  }

  return false
}

@Composable
fun ChatAttachment(attachment: ChatAttachmentModel, onClose: () -> Unit) {
  // The tile is fixed at 10 by 10 units. Clicking only shows the indication, because `onClick` is
  // empty.
  Box(
    modifier = Modifier
      .cursor(PointerIcon.Hand)
      .clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = rememberDefaultIndication(1.unit),
        onClick = { }
      )
      .border(BorderStroke(1.dp, CrystalPalette.General.separator.current), RoundedCornerShape(1.unit))
      .padding(0.5.unit)
      .sizeIn(10.unit, 10.unit, 10.unit, 10.unit)
  ) {
    // Images are scaled with `Fit` to fill the 10-unit tile, and files show a media-type icon
    // above the file name.
    when (attachment) {
      is ChatAttachmentModel.Image -> Image(
        bitmap = attachment.imageBitmap,
        contentDescription = null,
        modifier = Modifier.size(10.unit),
        alignment = Alignment.Center,
        contentScale = ContentScale.Fit
      )

      is ChatAttachmentModel.File -> VerticalZebra(
        spacing = 0.5.unit
      ) {
        LocalIconPainter.current(
          attachment.mediaType.presentation(),
          6.unit,
          10.unit,
          Modifier,
          Color.Unspecified
        )

        Text(
          text = attachment.path.name,
          color = CrystalPalette.General.secondaryText.current,
          style = MaterialTheme.typography.body1
        )
      }
    }

    // It is declared after the content, so it draws on top, pinned to the top-end corner, and
    // calls `onClose` when clicked.
    IconButton(
      icon = Gateway.close,
      modifier = Modifier
        .background(AttachmentCloseTintColor.current, RoundedCornerShape(0.5.unit))
        .align(Alignment.TopEnd),
      onClick = onClose
    )
  }
}


private val SendButtonTintColor = ThemeColor(
  CrystalPalette.Grays.gray6,
  CrystalPalette.Grays.gray11,
)

private val AttachmentCloseTintColor = ThemeColor(
  CrystalPalette.Grays.white26,
  CrystalPalette.Grays.black20,
)


/**
 * True only for a key-down of V with Ctrl or Meta held, covering both Ctrl+V and Cmd+V.
 */
val KeyEvent.isPasteShortcut
  get() =
    type == KeyEventType.KeyDown && key == Key.V && (isCtrlPressed || isMetaPressed)


private val TextFieldMinHeight = 2.unit
private val TextFieldMaxHeight = 16.unit

/**
 * These expose the private height limits within the module, and `MessageInput` uses them as the
 * text field bounds.
 */
internal val textFieldMinHeight: Dp
  get() = TextFieldMinHeight

internal val textFieldMaxHeight: Dp
  get() = TextFieldMaxHeight

/**
 * Only the text reaches `onSendMessage`, while the attachments are simply discarded.
 */
private fun onSendMessageInternal(
  attachments: SnapshotStateList<ChatAttachmentModel>,
  onSendMessage: (String) -> Unit,
  message: MutableState<TextFieldValue>
) {
  val text = message.value.text
  // Whitespace-only input such as "  " returns early without clearing, so the typed spaces and any
  // attachments remain.
  if (text.isBlank()) return

  // The text is captured before the reset, so the callback still receives it even though the field
  // is already empty when it runs.
  message.value = TextFieldValue("")
  attachments.clear()

  onSendMessage(text)
}

/**
 * Anchors the tooltip at the button's left-centre point with its top-left corner there, then
 * shifts it half a unit to the left.
 */
private val SendButtonTooltipPlacement = TooltipPlacement.ComponentRect(
  anchor = Alignment.CenterStart,
  alignment = Alignment.TopStart,
  offset = DpOffset((-0.5).unit, 0.unit)
)

/**
 * Lets other code in the module read the private send-button colour without being able to reassign
 * it.
 */
internal val sendButtonTintColor
  get() = SendButtonTintColor
