package com.jetbrains.toolbox.tools.model

/**
 * Unless overridden, isTerminationPurposeEqual returns false, so no two terminators share a
 * purpose.
 */
interface ToolTerminator {
    suspend fun terminate(toolInstance: ToolInstance): Boolean

    /**
     * This method should return true if a specific purpose of the [ToolTerminator] (e.g. termination of a remote
     * development session) is equal to this plugin's.
     */
    fun isTerminationPurposeEqual(other: ToolTerminator): Boolean = false
}
