/*
 * Contract for drawing one kind of entity as Compose UI, chosen per entity class.
 */
package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.Entity

interface EntityRenderer<T: Entity> {
    @Composable
    fun render(entity: T, modifier: Modifier = Modifier)
}
