package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto

/**
 * Copies value and isLocked field by field from the network DTO.
 */
fun <T> LockableValueDto<T>.toLockableValue(): LockableValue<T> =
    LockableValue(value, isLocked)
