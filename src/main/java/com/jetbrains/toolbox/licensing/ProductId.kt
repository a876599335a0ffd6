/*
 * Sealed serializable marker for product identifiers, encoded polymorphically over its subtypes.
 */
package com.jetbrains.toolbox.licensing

import kotlinx.serialization.Serializable

@Serializable
sealed interface ProductId
