/*
 * Closed set of outcomes where only Ok carries data, an optional content length.
 */
package com.jetbrains.toolbox.network

sealed class HeadResult {

    class Ok(val contentLength: Long?) : HeadResult()

    data object Redirect : HeadResult()
    data object NotModified : HeadResult()
    data object Error : HeadResult()
}
