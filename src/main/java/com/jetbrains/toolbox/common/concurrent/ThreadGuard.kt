package com.jetbrains.toolbox.common.concurrent

internal fun interface ThreadGuard {

    /**
     * A null reason lets the implementation name the calling function instead.
     */
    fun assertNotMainThread(reason: String?)
}
