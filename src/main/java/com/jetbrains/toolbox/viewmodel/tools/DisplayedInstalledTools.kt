/*
 * Models installed tools as loading or loaded, and both expose a tool list and an update count, so
 * callers can read them without branching.
 */
package com.jetbrains.toolbox.viewmodel.tools

sealed interface DisplayedInstalledTools {

    val tools: List<InstalledToolViewState>

    val updatesCount: Int

    data object StillLoading : DisplayedInstalledTools {

        override val tools: List<InstalledToolViewState> = emptyList()

        override val updatesCount: Int = 0
    }

    data class Tools(
        override val tools: List<InstalledToolViewState>,
    ) : DisplayedInstalledTools {

        /**
         * Counts tools with a non-null updateItem, computed once at construction; for example,
         * three tools with one pending update give 1.
         */
        override val updatesCount: Int = tools.count { it.updateItem != null }
    }
}
