/*
 * Declares a stateless singleton SideEffect marker, so every reference shares one instance.
 */
package com.jetbrains.toolbox.tools.model

internal object ApplicationDirectorySideEffect : SideEffect
