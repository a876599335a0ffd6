package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * A [Progress] counted in steps (bytes for a download). It starts at [current] of [totalSteps];
 * a total of zero or less, or [determinate] false, makes it indeterminate. Closing it finishes it.
 */
class ActionProgress(
    current: Long = 0,
    progressStatus: LocalizableString,
    totalSteps: Long = 0,
    private val determinate: Boolean = true,
) : Progress, AutoCloseable {
    private val step = MutableStateFlow(current)

    private val mutableState = MutableStateFlow(
        ProgressState(
            title = progressStatus,
            type = typeOf(determinate, totalSteps),
            totalSteps = totalSteps,
        )
    )

    override val state: StateFlow<ProgressState> = mutableState.asStateFlow()

    /** The done fraction, 0 to 1; 0 while the total is unknown. */
    override val value: StateFlow<Float> = combineStates(step, mutableState) { done, state ->
        if (state.totalSteps > 0) (done.toFloat() / state.totalSteps).coerceIn(0f, 1f) else 0f
    }

    /** Emits whenever the step or the state changes. */
    val stateChanged: Flow<Unit> = combine(step, mutableState) { _, _ -> }

    val currentStep: Long get() = step.value

    fun advance(steps: Long) {
        step.update { it + steps }
    }

    fun update(currentStep: Long) {
        step.value = currentStep
    }

    fun update(title: LocalizableString) {
        mutableState.update { it.copy(title = title) }
    }

    fun totalSteps(totalSteps: Long) {
        mutableState.update {
            it.copy(totalSteps = totalSteps, type = typeOf(determinate, totalSteps))
        }
    }

    fun error(message: LocalizableString) {
        mutableState.update { it.copy(error = message) }
    }

    override fun cancel(reason: LocalizableString) {
        mutableState.update { if (it.isCancelable) it.copy(title = reason, isCanceled = true) else it }
    }

    override fun close() {
        mutableState.update { it.copy(isFinished = true) }
    }

    private fun typeOf(determinate: Boolean, totalSteps: Long) =
        if (determinate && totalSteps > 0) Progress.ProgressType.NORMAL else Progress.ProgressType.INDETERMINATE
}

/** Suspends until [progress] is finished or cancelled. */
suspend fun awaitFinish(progress: Progress) {
    progress.state.first { it.isFinished || it.isCanceled }
}
