/*
 * Turns a block of database changes into a callback that composables can call, running the block
 * through changeAsync on the transactor of the coroutine context supplied by a composition local.
 */
package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember

import com.jetbrains.rhizomedb.ChangeScope

import fleet.kernel.transactor

import kotlin.coroutines.CoroutineContext

/**
 * Has no default, so reading it where no value was provided throws.
 */
val LocalRhizomeContext: ProvidableCompositionLocal<CoroutineContext> =
  compositionLocalOf { error("No Rhizome Context provided") }

@Composable
fun changeDatabase(block: ChangeScope.() -> Unit): () -> Unit {
  val rhizomeContext = LocalRhizomeContext.current
  // Keyed on both context and block, so a change in either yields a new callback.
  val mutate = remember(rhizomeContext, block) {
    {
      rhizomeContext.transactor.changeAsync {
        block()
      }
        Unit
    }
  }
  return mutate
}

@Composable
fun <T> changeDatabase(block: ChangeScope.(T) -> Unit): (T) -> Unit {
  val rhizomeContext = LocalRhizomeContext.current
  return remember(rhizomeContext, block) {
    { value ->
      rhizomeContext.transactor.changeAsync {
        block(value)
      }
      Unit
    }
  }
}
