/*
 * Serializable sealed root type for the kinds of source a project can have.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

@Serializable
sealed interface ProjectSource
