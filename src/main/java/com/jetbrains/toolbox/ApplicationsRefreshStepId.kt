/*
 * Typed string identifier of a refresh step, with FEED predefined.
 */
package com.jetbrains.toolbox

@JvmInline
value class ApplicationsRefreshStepId(private val id: String) {
    companion object {
        val FEED = ApplicationsRefreshStepId("feed")
    }
}
