/*
 * Filters for container listings; a Label filter's value defaults to null.
 */
package com.jetbrains.toolbox.docker

sealed interface ContainerLsFilter {
    data class Label(val key: String, val value: String? = null) : ContainerLsFilter
}
