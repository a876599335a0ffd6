/*
 * Stand-in for the data-source hook that a patched Compose runtime offers and the served one lacks:
 * composables that read the DB depend on the pattern hashes they read, and a change of those patterns
 * recomposes them (through one snapshot state per pattern).
 */
package androidx.compose.runtime

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.DisposableHandle

interface DataSource {
  companion object {
    private val sources = CopyOnWriteArrayList<DataSource>()
    private val versions = ConcurrentHashMap<Long, MutableIntState>()

    fun register(source: DataSource): DisposableHandle {
      sources += source
      return DisposableHandle { sources -= source }
    }

    /** Recomposes what read any of [patternHashes]. */
    fun invalidateDependants(patternHashes: Set<Long>) {
      patternHashes.forEach { hash -> versions[hash]?.let { it.intValue += 1 } }
    }

    /** Makes the running composition depend on [patternHash]. */
    fun readDependency(patternHash: Long) {
      if (sources.isEmpty()) return
      versions.getOrPut(patternHash) { mutableIntStateOf(0) }.intValue
    }
  }
}
