/*
 * Pairs a HighlightTarget with a mutable enabled flag that defaults to true.
 */
package org.jetbrains.crystal.animations

class HighlightedElement(
  val id: HighlightTarget,
  var enabled: Boolean = true,
)
