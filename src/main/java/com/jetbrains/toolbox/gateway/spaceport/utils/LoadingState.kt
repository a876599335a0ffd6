/*
 * Models a load as in progress, finished with a value, or failed with its error.
 */
package com.jetbrains.toolbox.gateway.spaceport.utils

sealed class LoadingState<out T> {
    data object Loading : LoadingState<Nothing>()
    data class Loaded<out T>(val result: T) : LoadingState<T>()
    data class Failed(val error: Throwable) : LoadingState<Nothing>()
}
