package com.jetbrains.toolbox.opensshAskpass

interface AskpassHandler {
  /**
   * Suspends until a reply for the prompt is available; hint may be null.
   */
  suspend fun handleAskpass(prompt: String, hint: String?): String
}
