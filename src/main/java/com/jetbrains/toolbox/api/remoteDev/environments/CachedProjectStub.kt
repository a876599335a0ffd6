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

    /**
     * A project removed on the environment; it stays listed as deleted.
     */
    val deleted: Boolean get() = false

    /**
     * Which IDE should open the project, in the tool hint form; null lets any fitting IDE.
     */
    val ideHint: String? get() = null
}
