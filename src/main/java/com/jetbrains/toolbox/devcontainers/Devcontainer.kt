package com.jetbrains.toolbox.devcontainers

import kotlinx.coroutines.flow.StateFlow

interface Devcontainer {

    /**
     * Instance unique ID.
     */
    val id: String

    /**
     * The presentable name of the devcontainer.
     */
    val presentableName: String


    val inspectInfo: StateFlow<InspectContainerResult>

    /**
     * New collectors of this StateFlow get the current parse state first, then later changes.
     */
    val config: StateFlow<ConfigParseResult>
}
