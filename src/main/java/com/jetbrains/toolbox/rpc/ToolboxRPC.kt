package com.jetbrains.toolbox.rpc

import kotlin.coroutines.CoroutineContext

import kotlinx.rpc.RemoteService

/**
 * Base class for all Toolbox services.
 */
abstract class ToolboxRPC(
  override val coroutineContext: CoroutineContext,
) : RemoteService
