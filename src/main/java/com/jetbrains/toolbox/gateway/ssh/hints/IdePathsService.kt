package com.jetbrains.toolbox.gateway.ssh.hints

import com.jetbrains.toolbox.gateway.ToolPathRegisterService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch

class IdePathsService(
  private val cache: IdePathsCache,
  private val toolPathRegisterService: ToolPathRegisterService,
  private val scope : CoroutineScope,
) {

  private val jobs = mutableMapOf<String, Job>()
  init {
    // Retry registrations that were still pending in the cache
    cache.getIdePaths().forEach { id, paths ->
      registerIdePaths(id, paths)
    }
  }

  fun registerIdePaths(id: String, paths : List<String>) {
    jobs[id] = scope.launch {
      // The cache entry is kept only until the registration has completed
      cache.registerIdePaths(id, paths)
      // If registration fails or is cancelled, the cache entry stays, so the next construction of
      // this service retries it.
      toolPathRegisterService.registerToolPaths(id, paths).await()
      cache.unregisterIdePaths(id)
      jobs.remove(id)
    }
  }

  fun unregisterIdePaths(id: String) {
    // Cancelling does not undo a cache write the job already made, so the entry is cleared here
    // too.
    jobs.remove(id)?.cancel()
    cache.unregisterIdePaths(id)
  }

}
