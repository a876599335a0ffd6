@file:JvmName("ReorderingContextKt")

package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.modifier.modifierLocalOf

/**
 * The null default means no enclosing provider, so readers must handle absence.
 */
val ModifierLocalReorderingContext = modifierLocalOf<ReorderingContext?> { null }
