/*
 * Renders one account entry for a dropdown: an avatar on the left, then the account's name above
 * its e-mail, each cut to one line with an ellipsis. The two text rows each take half the avatar's
 * height, so together they span the avatar's height.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.body3

@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
  val email = account.email
  val fullName = account.fullName
  // Accounts without a full name are shown by their e-mail
  val name = fullName.ifEmpty { email }
  // Avatar size; both text rows take their height from it, so changing it resizes the whole entry.
  val drawableSize = 4.unit

  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top) {

    Avatar(
      name = name,
      email = email,
      size = drawableSize)

    Spacer(Modifier.width(1.5.unit))

    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start) {

      // Top alignment in a half-height row keeps the name against the avatar's upper edge.
      Row(
        modifier = Modifier.height(drawableSize / 2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        Text(
          text = name,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
      }

      // Bottom alignment puts the e-mail against the avatar's lower edge; with 4 units for the
      // avatar, each row is 2 units tall.
      Row(
        modifier = Modifier.height(drawableSize / 2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
      ) {
        SecondaryText(
          text = email,
          style = MaterialTheme.typography.body3,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1
        )
      }
    }
  }
}
