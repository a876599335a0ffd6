/*
 * Stand-in for the kernel's reactive query engine (no registry serves it): queries are re-evaluated on
 * each new DB value of the kernel they run in.
 */
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.DbSource
import fleet.kernel.Transactor
import fleet.kernel.transactor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

class Rete internal constructor(val transactor: Transactor) : CoroutineContext.Element {
  companion object Key : CoroutineContext.Key<Rete>

  override val key: CoroutineContext.Key<*> get() = Key
}

/** A query: the values it gives for a DB. */
class Query<T> internal constructor(internal val values: () -> List<T>)

fun <T> query(f: () -> T): Query<T> = Query { listOf(f()) }

/** Each entity of the type. */
fun <E> EntityType<E>.each(): Query<E> = Query { all() }

private suspend fun <T> Query<T>.results(): Flow<List<T>> {
  val transactor = currentCoroutineContext().transactor
  return flow {
    transactor.dbState.collect { db -> emit(DbContext.withDb({ db }) { values() }) }
  }.distinctUntilChanged()
}

/** The query's value, again whenever it changes. */
fun <T> Query<T>.asValuesFlow(): Flow<T> = flow {
  results().collect { values -> values.forEach { emit(it) } }
}.distinctUntilChanged()

/** Runs [body] for each value while the query gives it; a value that goes away has its coroutine cancelled. */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Nothing {
  val transactor = currentCoroutineContext().transactor
  coroutineScope {
    val running = HashMap<Any?, Job>()
    results().collect { values ->
      val byKey = values.associateBy { (it as? Entity)?.eid ?: it }
      (running.keys - byKey.keys).forEach { running.remove(it)?.cancel() }
      byKey.forEach { (key, value) ->
        if (key !in running) running[key] = launch(transactor + DbSource.ContextElement(transactor)) { body(value) }
      }
    }
  }
  error("The kernel's DB stopped")
}
