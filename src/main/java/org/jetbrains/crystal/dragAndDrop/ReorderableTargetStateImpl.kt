/*
 * Carries a child's dragged and focus flags as parent data; modifyParentData returns this object
 * and ignores any incoming parent data.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Density

@Immutable
private data class ReorderableTargetStateImpl(
    override val isDragged: Boolean,
    override val hasFocus: Boolean,
) : ReorderableTargetState {

    override fun Density.modifyParentData(parentData: Any?): ReorderableTargetStateImpl {
        return this@ReorderableTargetStateImpl
    }
}
