package com.jetbrains.toolbox.api.remoteDev.environments

/**
 * An IDE on the environment, as its provider knows it.
 */
interface CachedIdeStub {
    val productCode: String

    /**
     * Null when it is not known.
     */
    val isRunning: Boolean?
}
