/*
 * Implements Devcontainer as an immutable holder whose inspection and config results are exposed
 * as observable StateFlow values.
 */
package com.jetbrains.toolbox.devcontainers

import kotlinx.coroutines.flow.StateFlow

internal data class DevcontainerImpl(
    override val id: String,
    override val presentableName: String,
    override val inspectInfo: StateFlow<InspectContainerResult>,
    override val config: StateFlow<ConfigParseResult>
) : Devcontainer
