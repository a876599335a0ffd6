package org.jetbrains.crystal.dragAndDrop

/**
 * The vertical direction of the last drag step.
 */
enum class DragDirection {
    None,
    Up,
    Down,
}
