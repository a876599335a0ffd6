/*
 * Pairs a provider id with an environment id and compares the pair by value.
 */
package com.jetbrains.toolbox

data class UIDevEnvironmentId(val providerId: String, val environmentId: String)
