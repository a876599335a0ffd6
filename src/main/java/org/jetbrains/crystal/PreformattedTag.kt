/*
 * Appends the tag's content as raw text to an annotated string, recolored with the theme's
 * secondary text color on top of the current text style.
 */
package org.jetbrains.crystal

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.crystal.theme.CrystalPalette

internal class PreformattedTag(
  override val id: String,
  val content: String
) : Tag {
  override val name: TagName = TagName.Preformatted

  @Composable
  override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
    builder.pushStyle(LocalTextStyle.current.copy(color = CrystalPalette.General.secondaryText.current).toSpanStyle())
    builder.append(content)
    // Popping restores the outer style, so text appended after this tag is not recolored.
    builder.pop()
  }
}
