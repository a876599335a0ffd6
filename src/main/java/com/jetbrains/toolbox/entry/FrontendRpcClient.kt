package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.frontend.SocketKrpcTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.client.InitializedKrpcClient

/** The frontend's client of the main instance, over the frontend socket; its scope is the transport's. */
class FrontendRpcClient(config: KrpcConfig.Client, transport: SocketKrpcTransport) :
  InitializedKrpcClient(config, transport), CoroutineScope by transport
