package org.jetbrains.crystal.decorations

import androidx.compose.foundation.IndicationNodeFactory

/**
 * Base indication factory whose instances are equal only to themselves.
 */
abstract class AbstractIndicationFactory: IndicationNodeFactory {
    /**
     * Constant hash stays consistent with identity equality; distinct instances just share a
     * bucket.
     */
    override fun hashCode(): Int {
        return -1
    }

    override fun equals(other: Any?): Boolean {
        return other === this
    }
}
