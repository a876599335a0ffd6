package com.jetbrains.toolbox.ui.common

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
