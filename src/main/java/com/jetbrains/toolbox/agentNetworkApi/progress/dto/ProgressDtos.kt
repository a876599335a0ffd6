/*
 * Ids and state snapshots for long agent tasks, which the progress service streams by id.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress.dto

import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.serialization.Serializable

/**
 * A long task on the agent's side, such as an install.
 */
@Serializable
@JvmInline
value class NetworkProgressId(val value: String)

/**
 * One snapshot of a task; error is null when the snapshot carries no error.
 */
@Serializable
data class NetworkProgressState(
    val title: LocalizableStringDto,
    val type: ProgressTypeDto,
    val totalSteps: Long,
    val isCancelable: Boolean,
    val isCanceled: Boolean,
    val error: LocalizableStringDto?,
    val isFinished: Boolean
)

@Serializable
enum class ProgressTypeDto {
    HIDDEN,
    INDETERMINATE,
    NORMAL
}
