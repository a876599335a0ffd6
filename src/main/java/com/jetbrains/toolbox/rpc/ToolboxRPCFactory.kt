/*
 * Declares how an RPC service type is built and registered on an RpcServer. registerOn logs the
 * class name, then registers a lambda that calls create with the given coroutine context.
 */
package com.jetbrains.toolbox.rpc

import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.RpcServer

import org.tinylog.kotlin.Logger

interface ToolboxRPCFactory<@Rpc T : Any> {
  val clazz: KClass<T>
  
  fun create(coroutineContext: CoroutineContext): T

  fun registerOn(server: RpcServer, coroutineContext: CoroutineContext) {
    Logger.info("Registering ${clazz.qualifiedName} on $server")

    server.registerService(clazz) { create(coroutineContext) }
  }
}
