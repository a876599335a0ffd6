/*
 * Describes a sidebar entry as a database entity whose label, optional icon, target screen and
 * position are read through properties delegated to attributes declared in the companion, which
 * also builds instances from an entity id.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.serialization.builtins.serializer

class SidebarItemEntity(override val eid: Int) : Entity {
  val text: String by TextAttr
  val iconSource: Image? by IconSourceAttr
  val screen: Screen by ScreenToShowAttr
  val position: PositionToDisplay by PositionAttr

  enum class PositionToDisplay {
    AfterRecents
  }

  companion object : EntityType<SidebarItemEntity>(SidebarItemEntity::class, {
    SidebarItemEntity(it)
  }) {
    // The text is the only attribute given a serializer; the other three are declared transient.
    private val TextAttr = requiredValue("text", String.serializer())
    private val IconSourceAttr = optionalTransient<Image>("icon")
    private val ScreenToShowAttr = requiredTransient<Screen>("screen")
    // This attribute is public and indexed, unlike the others, and AfterRecents is currently its
    // only value.
    val PositionAttr = requiredTransient<PositionToDisplay>("position", Indexing.INDEXED)
  }
}
