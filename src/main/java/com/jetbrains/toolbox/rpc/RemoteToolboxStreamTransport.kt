/*
 * Starts a stream transport and exposes it as a kRPC transport.
 */
package com.jetbrains.toolbox.rpc

import kotlinx.rpc.krpc.KrpcTransport

interface RemoteToolboxStreamTransport {
  fun startTransport()
  val krpcTransport: KrpcTransport
}
