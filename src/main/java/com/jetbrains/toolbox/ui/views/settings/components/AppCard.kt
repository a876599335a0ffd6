/*
 * Renders the Toolbox App card in settings: a title, the build number with a build-date tooltip, a
 * copy button, a button that opens log files and, when applicable, a footer link about the new
 * release. Hover state lives in this composable. The card's hoverable modifier sets it on enter
 * and clears it on exit, and that flag drives the fade of the copy button. The footer is built
 * only when an update is available and its what's-new data is non-null; otherwise null is passed
 * and the card has no footer.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.WhatsNewInAppLink
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.AppVersionState

import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.datetime.toJavaInstant

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun AppCard(
  state: AppVersionState,
  updates: SelfUpdateViewState,
  padding: PaddingValues = PaddingValues(0.dp, 0.dp),
  onShowLogFilesClick: () -> Unit
) {
  val i18n = LocalI18n.current
  // Remembered so the flag survives recomposition; it starts false, so the copy button stays
  // hidden until the first hover.
  var hoverState by remember {
    mutableStateOf(false)
  }
  // Computed once and reused for both the card title and the build number label, so EAP builds are
  // marked in both places.
  val eapSuffix = if (Build.isEAP) " EAP" else ""

  Card(
      title = "Toolbox App$eapSuffix",
      secondaryContent = {
        Row(
          modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          // The build date is converted to a Java instant and formatted in the machine's default
          // time zone, with the zone abbreviation shown at the end.
          TooltipArea(
            DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm:ss z")
              .format(state.buildDate.toJavaInstant().atZone(ZoneId.systemDefault())),
          ) {
            SecondaryText(state.buildNumber + eapSuffix)
          }
          Spacer(Modifier.width(0.5.unit))
          // The copy button only shows while the card is hovered
          FastFadeInOut(hoverState) {
            // Copies state.buildTextToCopy rather than the visible label, so the copied text need
            // not match what is displayed.
            CopyToClipboardButton(
              state.buildTextToCopy,
              "Copy Toolbox App version to clipboard",
              color = CrystalPalette.General.secondaryText.current
            )
          }
        }
      },
      content = {},
      modifier = Modifier.hoverable({ hoverState = true }, { hoverState = false }),
      padding = padding,
      headerRightContent = {
        Button(i18n.tr("Show log files"), onClick = onShowLogFilesClick)
      },
      footer = if (updates.updateAvailable && updates.whatsNew != null) {
        { WhatsNewInAppLink(updates) }
      } else null
  )
}
