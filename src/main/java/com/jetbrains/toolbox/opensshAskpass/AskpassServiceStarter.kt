/*
 * Contract for starting an askpass service from a prompt handler and a coroutine scope.
 */
package com.jetbrains.toolbox.opensshAskpass

import kotlinx.coroutines.CoroutineScope

interface AskpassServiceStarter {
  fun start(askpassHandler: AskpassHandler, scope: CoroutineScope): AskpassService
}
