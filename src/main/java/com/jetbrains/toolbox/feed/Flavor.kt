package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * JetBrains IDE platforms contain many differently-looking products. While all of them share the same underlying
 * technology (IntelliJ Platform), some break it down even further, so-called "flavors" of the product.
 */
@Serializable
data class Flavor(
    /**
     * The canonical name of this flavor.
     */
    val id: FlavorId,
)
