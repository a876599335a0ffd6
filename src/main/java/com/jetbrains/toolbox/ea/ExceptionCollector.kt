/*
 * Records throwables and exposes the stored entries as a writable, observable state flow.
 */
package com.jetbrains.toolbox.ea

import kotlinx.coroutines.flow.MutableStateFlow

interface ExceptionCollector {

    fun log(t: Throwable)

    val exceptions: MutableStateFlow<List<ExceptionData>>
}
