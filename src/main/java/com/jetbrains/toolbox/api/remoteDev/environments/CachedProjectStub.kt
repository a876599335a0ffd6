package com.jetbrains.toolbox.api.remoteDev.environments

/**
 * A project on the environment, as its provider knows it.
 */
interface CachedProjectStub {
    val path: String

    val name: String?

    /**
     * Where the project stands, such as its branch.
     */
    val location: String?
}
