/*
 * Holds byte counts sent and received over a transport; both default to zero.
 */
package com.jetbrains.toolbox.rpc

data class TransportStatistics(
  val bytesSent: Long = 0,
  val bytesReceived: Long = 0,
)
