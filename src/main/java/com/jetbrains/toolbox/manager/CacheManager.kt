/*
 * Contract for one typed value kept in a MutableStateFlow that can be reset.
 */
package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.MutableStateFlow

interface CacheManager<T> {
    val cache: MutableStateFlow<T>
    fun reset()
}
