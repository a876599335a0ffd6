package com.jetbrains.toolbox.ui.common

import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.rhizome.MediaTypeIconEntity
import fleet.kernel.transactor

/**
 * Registers the common UI's entity types in this process's kernel once it runs, so that its DB, and
 * a frontend's copy of it, can hold them.
 */
suspend fun commonRhizomeWorker() {
  transactor().changeSuspend {
    register(KitchenSinkTabEntity)
    register(KitchenSinkRhizomeContentEntity)
    register(MediaTypeIconEntity)
  }
}
