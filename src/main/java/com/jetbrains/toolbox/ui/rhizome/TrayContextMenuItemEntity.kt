/*
 * Models a tray context-menu entry as an entity holding a localizable label and a callback, both
 * read through required transient attributes declared in its companion.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.api.localization.LocalizableString

class TrayContextMenuItemEntity(override val eid: Int) : Entity {
  val text: LocalizableString by TextAttr
  val execute: () -> Unit by ExecuteAttr

  companion object : EntityType<TrayContextMenuItemEntity>(TrayContextMenuItemEntity::class, {
    TrayContextMenuItemEntity(it)
  }) {
    private val TextAttr = requiredTransient<LocalizableString>("text")
    // The explicit type fixes the function type of the stored callback.
    private val ExecuteAttr: Attributes<TrayContextMenuItemEntity>.Required<() -> Unit> = requiredTransient("execute")
  }
}
