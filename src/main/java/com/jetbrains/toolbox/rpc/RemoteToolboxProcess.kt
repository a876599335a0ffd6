/*
 * Bundles a remote process's address and raw streams with their transport statistics, and wraps
 * the streams once in a buffered UTF-8 reader and writer.
 */
package com.jetbrains.toolbox.rpc

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import kotlinx.coroutines.flow.StateFlow

data class RemoteToolboxProcess(
    val address: String,
    val input: InputStream,
    val output: OutputStream,
    /**
     * Contains transport stats for [input] and [output]
     */
    val transportStats: StateFlow<TransportStatistics>,
) {
    /**
     * Built once per instance, so all callers share one buffer, and copy() builds new ones over
     * the same streams.
     */
    val reader: BufferedReader = InputStreamReader(input, Charsets.UTF_8).buffered()
    val writer: BufferedWriter = OutputStreamWriter(output, Charsets.UTF_8).buffered()
}
