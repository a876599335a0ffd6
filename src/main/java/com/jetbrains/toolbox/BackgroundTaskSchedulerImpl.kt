/*
 * Runs repeating suspend tasks from one worker coroutine, timing each run by a foreground or a
 * background schedule. runRepeatingTask builds a Task, puts it in a priority queue ordered by
 * latest run time and pings the worker through a one-slot channel. The worker sleeps until a ping
 * or the deadline of the task at the head, then pops the tasks that are due and launches each in
 * its caller's scope. After a run, safeExecuteTask computes the next time and requeues the task
 * unless its owner was cancelled meanwhile. The queue and the invalidation set are shared, and
 * every access to them happens under the mutex.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.BackgroundTaskScheduler.TaskSchedule
import com.jetbrains.toolbox.BackgroundTaskScheduler.TaskSchedule.Backoff
import com.jetbrains.toolbox.BackgroundTaskScheduler.TaskSchedule.Disabled
import com.jetbrains.toolbox.BackgroundTaskScheduler.TaskSchedule.Relaxed
import com.jetbrains.toolbox.BackgroundTaskScheduler.TaskSchedule.Strict
import com.jetbrains.toolbox.network.DownloadManager
import java.util.HashSet
import java.util.PriorityQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * Queue order and due checks compare marks, so the clock must hand out comparable marks.
 */
@OptIn(ExperimentalTime::class)
class BackgroundTaskSchedulerImpl(
    private val downloadManager: DownloadManager,
    private val coroutineScope: CoroutineScope,
    private val clock: TimeSource.WithComparableMarks,
    private val appBackgroundState: ApplicationBackgroundState
) : BackgroundTaskScheduler {

    /**
     * With one slot and DROP_OLDEST, any number of state changes made before the worker selects
     * collapse into one pending signal, and send never suspends.
     */
    private val backgroundStateChangeChannel = Channel<Unit>(
        capacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Conflated in the same way; a signal only makes the worker peek the head again, so losing
     * duplicates costs nothing.
     */
    private val newTaskNotifyChannel = Channel<Unit>(
        capacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Ordered by nextRunLatest, so the head holds the nearest deadline; PriorityQueue is not
     * synchronized, hence the mutex.
     */
    private val taskQueue = PriorityQueue<Task>()

    /**
     * IDs of tasks cancelled while a run was in flight; safeExecuteTask consumes the mark instead
     * of requeuing.
     */
    private val invalidatedTaskIds = HashSet<Long>()

    /**
     * Immutable snapshot of one queued run; rescheduling creates a copy with new times and the
     * same id.
     */
    private class Task(
        val id: Long,
        val taskScope: CoroutineScope,
        val foregroundSchedule: TaskSchedule,
        val backgroundSchedule: TaskSchedule,
        val task: suspend () -> Unit,
        val queuedAt: ComparableTimeMark,
        val nextRunLatest: ComparableTimeMark,
        val nextRunEarliest: ComparableTimeMark,
        val nextTimeImmutable : Boolean, // true when the first run was given an explicit initial delay; that time is kept as is
        val backgroundStateOverride: StateFlow<Boolean>?,
        val backoffCount: Int = 0,
    ) : Comparable<Task> {
        // Only the latest time orders the queue, so a Relaxed task whose earliest time has passed
        // runs only when the worker wakes for some deadline or ping.
        override fun compareTo(other: Task) = nextRunLatest.compareTo(other.nextRunLatest)

        // Identity is the id alone, so remove(taskInstance) also finds a rescheduled copy with
        // different times.
        override fun equals(other: Any?) = other is Task && other.id == id

        override fun hashCode() = id.hashCode()

        override fun toString() =
            "Task(id=$id, foregroundSchedule=$foregroundSchedule, backgroundSchedule=$backgroundSchedule, queuedAt=$queuedAt, nextRunLatest=$nextRunLatest, nextRunEarliest=$nextRunEarliest, nextTimeImmutable=$nextTimeImmutable backoffCount=$backoffCount, task=$task)"

        // Clears nextTimeImmutable, so an explicit initial delay governs only the first run.
        fun copy(
            queuedAt: ComparableTimeMark,
            nextRun: ComparableTimeMark,
            nextRunEarliest: ComparableTimeMark,
            backoffCount: Int,
        ) = Task(
            id,
            taskScope,
            foregroundSchedule,
            backgroundSchedule,
            task,
            queuedAt,
            nextRun,
            nextRunEarliest,
            false,
            backgroundStateOverride,
            backoffCount
        )
    }

    override val backgroundState: StateFlow<Boolean>
        get() = appBackgroundState.isBackground

    private val mutex = Mutex()

    companion object {
        // Held in the companion, so ids stay unique across every scheduler instance in the
        // process.
        private val taskCounter = AtomicLong()

        /** The period of tasks given to [runAndSchedule]. */
        private val BACKGROUND_TASK_PERIOD = 1.toDuration(DurationUnit.HOURS)
    }

    init {
        coroutineScope.launch {
            scheduledTaskWorker()
        }

        coroutineScope.launch {
            // drop(1) skips the value StateFlow emits on collection, so only real changes signal
            // the worker.
            backgroundState.drop(1).collectLatest {
                backgroundStateChangeChannel.send(Unit)
            }
        }
    }

    override fun runAndSchedule(
        initialDelay: Duration?,
        task: suspend () -> Unit
    ) {
        // A null delay becomes ZERO, which counts as explicit: the first run is due at once
        // instead of an hour later.
        schedule(initialDelay ?: Duration.ZERO, task)
    }

    /**
     * runRepeatingTask never returns, so each task lives until coroutineScope is cancelled; it
     * runs every hour in the foreground and every 60 to 70 minutes in the background.
     */
    private fun schedule(initialDelay: Duration, task: suspend () -> Unit) {
        coroutineScope.launch {
            runRepeatingTask(
                foregroundSchedule = Strict(BACKGROUND_TASK_PERIOD),
                backgroundSchedule = Relaxed(
                    minimumDelay = BACKGROUND_TASK_PERIOD,
                    maximumDelay = BACKGROUND_TASK_PERIOD + 10.toDuration(DurationUnit.MINUTES),
                ),
                initialDelay = initialDelay,
                task = {
                    task()
                }
            )
        }
    }

    private suspend fun scheduledTaskWorker(): Nothing {
        while (true) {
            // The peeked head can go stale before select returns; any change to the queue sends a
            // ping that brings the loop back here.
            val nextTask = mutex.withLock { taskQueue.peek() }

            // Returns the channel that fired, or null on timeout. elapsedNow is negative for a
            // future mark, so its negation is the time left: a mark 5s ahead gives a 5s timeout. A
            // past deadline fires at once. With an empty queue only the channels can wake the
            // worker.
            val trigger = select<Channel<Unit>?> {
                newTaskNotifyChannel.onReceive { newTaskNotifyChannel }
                backgroundStateChangeChannel.onReceive { backgroundStateChangeChannel }
                nextTask?.let { onTimeout(-it.nextRunLatest.elapsedNow()) { null } }
            }

            when (trigger) {
                newTaskNotifyChannel -> continue // simply loop back to peek
                // Queued times depend on the background state, so they are rebuilt before the next
                // peek.
                backgroundStateChangeChannel -> recomputeNextExecutionsForQueue()
                else -> {
                    // Timeout when some task has a deadline; pop as many as can be executed and execute them
                    while (true) {
                        // loop until no more expired tasks at the front of the queue
                        val actualNextTask = mutex.withLock { taskQueue.poll() } ?: break
                        // A task is due once either bound has passed; for non-Relaxed schedules
                        // both are the same.
                        if (actualNextTask.nextRunLatest.hasPassedNow() ||
                            actualNextTask.nextRunEarliest.hasPassedNow()
                        ) {
                            // A disabled task is skipped and requeued; stripping the immutable
                            // time lets Disabled push it to an infinite deadline.
                            if (!isScheduleEnabled(actualNextTask)) {
                                val next = computeNextTime(
                                    actualNextTask,
                                    true,
                                    stripImmutableTime = true
                                )
                                mutex.withLock {
                                    taskQueue.offer(next)
                                }
                            } else {
                                // Launched rather than awaited, so the worker keeps polling; the
                                // task stays out of the queue while it runs, so its runs never
                                // overlap.
                                safeExecuteTask(actualNextTask)
                            }
                        } else {
                            // No more tasks to execute yet
                            mutex.withLock { taskQueue.offer(actualNextTask) }
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * The per-task override flow, when given, replaces the scheduler-wide background state.
     */
    private fun isScheduleEnabled(task: Task): Boolean {
        val isBackground = (task.backgroundStateOverride ?: backgroundState).value
        val schedulingMode = if (isBackground) task.backgroundSchedule else task.foregroundSchedule
        return schedulingMode !is Disabled
    }

    private fun safeExecuteTask(task: Task) {
        task.taskScope.launch {
            try {
                task.task()
            } catch (ex: Throwable) {
                // If the task's scope was cancelled, this throws, so a cancelled task is neither
                // logged nor requeued.
                ensureActive()
                Logger.error(ex, "Task $task failed with an exception")
            }

            // The base is now, after the run, and the counter rises by one after every run, failed
            // or not; it affects only Backoff.
            val nextTask = computeNextTime(task, false, 1, true)
            // A task canceled while it was running could not be removed from the queue by `runRepeatingTask`;
            // its ID was marked in `invalidatedTaskIds` instead, so it must not be queued again here.
            // The check consumes the mark.
            mutex.withLock {
                // remove both tests and clears the mark.
                if (!invalidatedTaskIds.remove(task.id)) {
                    taskQueue.offer(nextTask)
                }
            }
            // The requeued task may now be the head, so the worker must peek again.
            newTaskNotifyChannel.send(Unit)
        }
    }

    /**
     * Suspends until cancelled; cancellation takes the task out of the scheduler.
     */
    override suspend fun runRepeatingTask(
        foregroundSchedule: TaskSchedule,
        backgroundSchedule: TaskSchedule,
        initialDelay: Duration?,
        overrideBackgroundState: StateFlow<Boolean>?,
        task: suspend () -> Unit
    ): Nothing {
        coroutineScope {
            val queueTime = clock.markNow()
            val thisTaskId = taskCounter.incrementAndGet()

            // Both bounds start equal; only later Relaxed runs spread them apart.
            val nextRunLatest = queueTime + (initialDelay ?: Duration.ZERO)
            val nextRunEarliest = queueTime + (initialDelay ?: Duration.ZERO)

            val newTask = Task(
                id = thisTaskId,
                taskScope = this,
                foregroundSchedule = foregroundSchedule,
                backgroundSchedule = backgroundSchedule,
                task = task,
                backgroundStateOverride = overrideBackgroundState,
                queuedAt = queueTime,
                nextRunLatest = nextRunLatest,
                nextRunEarliest = nextRunEarliest,
                nextTimeImmutable = initialDelay != null
            )

            // With an explicit delay the first run is at queueTime plus that delay; without one it
            // follows the schedule, e.g. Strict(1h) first runs an hour after queueing.
            val taskInstance = initialDelay?.let {
                newTask
            } ?: computeNextTime(newTask, true)
            if (overrideBackgroundState != null) {
                // Child of this scope, so it stops when the task is cancelled.
                launch {
                    overrideBackgroundState.collectLatest { _ ->
                        // Update the queued task if it exists and its next run time may be recomputed
                        mutex.withLock {
                            // PriorityQueue has no lookup by id, so the queue is scanned.
                            val existingTaskInstance = taskQueue.firstOrNull {
                                it.id == thisTaskId
                            }
                            if (existingTaskInstance != null) {
                                // A first run with an explicit initial delay keeps that time
                                // despite state changes.
                                if (!existingTaskInstance.nextTimeImmutable) {
                                    // Removing and reinserting is what moves the task to its new
                                    // place in the heap.
                                    taskQueue.remove(existingTaskInstance)
                                    taskQueue.offer(
                                        computeNextTime(
                                            existingTaskInstance,
                                            true
                                        )
                                    )
                                }
                            }
                        }
                        newTaskNotifyChannel.send(Unit)
                    }
                }
            }

            mutex.withLock {
                taskQueue.offer(taskInstance)
            }
            newTaskNotifyChannel.send(Unit)
            try {
                // Runs launched in taskScope are children of this scope, so they are cancelled
                // together with it.
                awaitCancellation()
            } finally  {
                // `NonCancellable` prevents this operation to be canceled
                withContext(NonCancellable) {
                    mutex.withLock {
                        // Fails only while a run is in flight, because the worker polled the task
                        // out.
                        if (!taskQueue.remove(taskInstance)) {
                            // In case this task failed to be removed from the queue, add it to the invalidation set
                            // so any calls inside `safeExecuteTask` will reattempt cancellation after rescheduling
                            invalidatedTaskIds.add(taskInstance.id)
                        }
                    }
                    // A run cancelled before its requeue check leaves the mark behind; once every
                    // run has finished, the mark is cleared.
                    this@coroutineScope.coroutineContext.job.children.forEach { it.join() }
                    // Once every child has been joined, no run can still need the mark, so it is
                    // cleared to keep the set from growing.
                    mutex.withLock {
                        invalidatedTaskIds.remove(taskInstance.id)
                    }
                }
            }
        }
    }

    /**
     * Returns a new Task; reuseQueueTime picks the previous queuedAt as the base instead of now.
     */
    private fun computeNextTime(
        oldTask: Task,
        reuseQueueTime: Boolean,
        backoffCountIncrement: Int = 0,
        stripImmutableTime: Boolean = false,
    ): Task {
        // An explicit initial delay stays fixed unless the caller strips it.
        if (oldTask.nextTimeImmutable && !stripImmutableTime) {
            return oldTask
        }

        val isBackground = (oldTask.backgroundStateOverride ?: backgroundState).value
        val schedulingMode = if (isBackground) oldTask.backgroundSchedule else oldTask.foregroundSchedule
        val baseTime = if (reuseQueueTime) oldTask.queuedAt else clock.markNow()
        // Relaxed(60m, 70m) queued at T gives an earliest time of T+60m and a latest time of
        // T+70m.
        val nextTimeDelay = when (schedulingMode) {
            Disabled -> Duration.INFINITE
            is Backoff -> calculateBackoffDelay(oldTask, schedulingMode)
            is Relaxed -> schedulingMode.maximumDelay
            is Strict -> schedulingMode.delay
        }

        val nextTime = baseTime + nextTimeDelay
        val nextTimeEarliest = if (schedulingMode is Relaxed)
            baseTime + schedulingMode.minimumDelay
        else
            nextTime

        // The backoff count survives only while the active schedule is Backoff; any other schedule
        // resets it to zero.
        return oldTask.copy(
            queuedAt = baseTime,
            nextRun = nextTime,
            nextRunEarliest = nextTimeEarliest,
            backoffCount = if (schedulingMode is Backoff) oldTask.backoffCount + backoffCountIncrement else 0
        )
    }

    private fun calculateBackoffDelay(
        oldTask: Task,
        schedulingMode: Backoff,
    ): Duration {
        // Linear steps from the initial delay to the maximum delay, capped at count: initial 1m,
        // maximum 11m, count 5 and backoffCount 2 give 1m + 10m*2/5 = 5m, and a backoffCount of 5
        // or more gives 11m.
        val minCount = min(oldTask.backoffCount, schedulingMode.count)
        return schedulingMode.initialDelay +
            ((schedulingMode.maximumDelay - schedulingMode.initialDelay) * minCount) / schedulingMode.count
    }

    /**
     * Each task is recomputed from its own queuedAt, so a state switch moves its deadline without
     * restarting the wait; immutable first runs stay as they are.
     */
    private suspend fun recomputeNextExecutionsForQueue() {
        mutex.withLock {
            val oldTasks = taskQueue.toList()
            taskQueue.clear()
            oldTasks.forEach {
                taskQueue.offer(
                    computeNextTime(
                        it,
                        true
                    )
                )
            }
        }
    }
}
