package com.jetbrains.toolbox.ui.common

import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.rhizome.MediaTypeIconEntity
import fleet.kernel.transactor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CommonRhizomeWorker(scope: CoroutineScope) {

    /**
     * Starts the worker as soon as this is constructed. It stops when that scope is cancelled.
     */
    init {
        scope.launch { commonRhizomeWorker() }
    }
}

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
