/*
 * Keeps logged throwables as ExceptionData in a bounded list held by a state flow, appending each
 * new entry and dropping the oldest at the bound. A compare-and-set loop makes concurrent log
 * calls keep every update.
 */
package com.jetbrains.toolbox.ea

import kotlinx.coroutines.flow.MutableStateFlow
import org.tinylog.kotlin.Logger

class ExceptionCollectorImpl(
    private val exceptionLimit: Int = 100
) : ExceptionCollector {

    override fun log(t: Throwable) {
        exceptions.apply {
            while (true) {
                val prev = value
                val unprocessed = prev.size
                // With a limit of 100 and 100 stored entries, this warns about and drops the
                // single oldest entry.
                if (unprocessed >= exceptionLimit) {
                    Logger.warn("There are $unprocessed exceptions")

                    prev.take(unprocessed - exceptionLimit + 1).forEach {
                        Logger.warn("Dropping ${it.className}: ${it.message}")
                    }
                }

                // keep only the most recent entries so the list never exceeds the limit
                val max = exceptionLimit - 1
                val new = prev
                    .takeLast(max) + ExceptionData(t)

                // If another caller replaced the list after it was read, the loop rereads it and
                // retries, so the warnings can be logged again.
                if (compareAndSet(prev, new)) {
                    break
                }
            }
        }
    }

    override val exceptions: MutableStateFlow<List<ExceptionData>> = MutableStateFlow(listOf())
}
