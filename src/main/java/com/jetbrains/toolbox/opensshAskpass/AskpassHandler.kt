package com.jetbrains.toolbox.opensshAskpass

interface AskpassHandler {
  /**
   * Suspends until a reply for the prompt of the session is available; null when none answers.
   */
  suspend fun handleAskpass(sessionId: String, prompt: String): String?
}
