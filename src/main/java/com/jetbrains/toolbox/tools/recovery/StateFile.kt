/*
 * Pairs a State with a file path; unlike State, this class is not marked serializable.
 */
package com.jetbrains.toolbox.tools.recovery

import okio.Path

data class StateFile(
    val path: Path,
    val state: State,
)
