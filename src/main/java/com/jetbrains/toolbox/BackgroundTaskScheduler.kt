package com.jetbrains.toolbox

import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Runs repeating tasks, on one schedule while the app is in the foreground and on another while it
 * is in the background.
 */
interface BackgroundTaskScheduler {
    /** True while the app is in the background. */
    val backgroundState: StateFlow<Boolean>

    fun runAndSchedule(initialDelay: Duration? = null, task: suspend () -> Unit)

    /** Runs [task] repeatedly until the caller is cancelled. */
    suspend fun runRepeatingTask(
        foregroundSchedule: TaskSchedule,
        backgroundSchedule: TaskSchedule = foregroundSchedule,
        initialDelay: Duration? = null,
        overrideBackgroundState: StateFlow<Boolean>? = null,
        task: suspend () -> Unit,
    ): Nothing

    /** Runs [task] on the schedules, the first time after [timeout], until it gives a value. */
    suspend fun <T : Any> runUntilNotNull(
        foregroundSchedule: TaskSchedule,
        backgroundSchedule: TaskSchedule = foregroundSchedule,
        timeout: Duration? = null,
        task: suspend () -> T?,
    ): T = coroutineScope {
        val result = CompletableDeferred<T>()
        val repeating = launch {
            runRepeatingTask(foregroundSchedule, backgroundSchedule, timeout) { task()?.let { result.complete(it) } }
        }
        result.await().also { repeating.cancel() }
    }

    sealed interface TaskSchedule {
        /** The task does not run. */
        data object Disabled : TaskSchedule

        /** The task runs every [delay]. */
        data class Strict(val delay: Duration) : TaskSchedule

        /** The task runs between [minimumDelay] and [maximumDelay] after the last run. */
        data class Relaxed(val minimumDelay: Duration, val maximumDelay: Duration) : TaskSchedule

        /** The delay grows from [initialDelay] to [maximumDelay] over [count] runs in a row. */
        data class Backoff(val initialDelay: Duration, val maximumDelay: Duration, val count: Int) : TaskSchedule
    }
}
