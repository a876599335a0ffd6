package com.jetbrains.toolbox.rpc

import kotlin.coroutines.CoroutineContext


/**
 * Base class for all Toolbox services.
 */
abstract class ToolboxRPC(
  val coroutineContext: CoroutineContext,
)
