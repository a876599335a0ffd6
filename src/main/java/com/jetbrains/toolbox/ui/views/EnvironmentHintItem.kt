/*
 * Renders an environment hint as an island: the hint's header column and then its project stubs,
 * drawn over a hint-specific island color. Two small status pieces sit alongside it.
 * ActiveConnectionStatusPlaceholder is a one-line "Connecting" label. LowResourceStatus is a
 * rounded yellow "Low memory" badge. Each sets its own body3 text style and takes nothing from the
 * hint state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.defaultItemVerticalPadding
import com.jetbrains.toolbox.ui.components.projects.ProjectStub
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

/**
 * Created once at file level and shared by every hint item.
 */
private val HINT_ITEM_BACKGROUND_COLOR: ThemeColor =
  ThemeColor(CrystalPalette.Grays.white40, CrystalPalette.Grays.black15)

/**
 * Any hint data reaches the header column and stubs only through the hint argument.
 */
@Composable
internal fun EnvironmentHintItem(hint: EnvironmentHintViewState) {
  // Read once here and passed down to the header column.
  val i18n = LocalI18n.current
  // Providing LocalIslandColor around the Island makes this hint use HINT_ITEM_BACKGROUND_COLOR
  // instead of the inherited island color.
  CompositionLocalProvider(
    LocalIslandColor provides HINT_ITEM_BACKGROUND_COLOR
  ) {
    // EnvironmentHintColumn returns content that is invoked with this island's scope as its
    // receiver.
    Island(borderColor = HintItemBorderColor.current) {
      // The hint's icon, name and accept/reject buttons over its description, then the projects
      // it would bring.
      EnvironmentHintColumn(hint, i18n)(this)
      // An empty stub list still composes an empty Column under the header.
      EnvironmentHintProjectStubs(hint.projectStubs)
    }
  }
}

/**
 * Stubs keep the order of the given list.
 */
@Composable
fun EnvironmentHintProjectStubs(projectStubs: List<EnvironmentHintViewState.ProjectStubViewState>) {
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    projectStubs.forEach {
      // Keys each stub by its name, so composition state follows the stub when the list is
      // reordered or shrinks rather than staying at a list position.
      key(it.name) {
        // The 3-unit start inset indents the stubs; the end inset is only 0.5 unit.
        ProjectStub(it, PaddingValues(3.unit, defaultItemVerticalPadding, 0.5.unit, defaultItemVerticalPadding))
      }
    }
  }
}

@Composable
internal fun ActiveConnectionStatusPlaceholder() {
  // The body3 style applies only to the Text inside this provider.
  CompositionLocalProvider(
    LocalTextStyle provides MaterialTheme.typography.body3,
  ) {
    // Kept to one line and ellipsized when space is short.
    Text(text = "Connecting", maxLines = 1, overflow = TextOverflow.Ellipsis)
  }
}

/**
 * The caller's modifier comes first in the chain, so anything it adds wraps the background,
 * padding and height set below.
 */
@Composable
internal fun LowResourceStatus(modifier: Modifier = Modifier) {
  // Both colors are read during composition, and .current resolves them for the active theme.
  val backgroundColor = CrystalPalette.Statuses.darkYellow20.current
  val contentColor = CrystalPalette.Statuses.darkYellow.current
  // Sets both the content color and the body3 text style for the badge text.
  WithContentColor(contentColor, LocalTextStyle provides MaterialTheme.typography.body3) {
    val i18n = LocalI18n.current
    // The 11dp corner radius exceeds half of the 18dp height, so the rounded shape clamps it to
    // 9dp and the ends draw fully round. The horizontal padding lies inside the background.
    HorizontalZebra(
      3.dp,
      modifier
        .background(backgroundColor, RoundedCornerShape(11.dp))
        .padding(horizontal = 0.75.unit)
        .height(18.dp),
      Alignment.CenterVertically
    ) {
      // The label is translated through i18n, unlike the placeholder above.
      Text(
        text = i18n.tr("Low memory")
      )
    }
  }
}
