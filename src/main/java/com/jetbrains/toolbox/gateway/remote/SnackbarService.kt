package com.jetbrains.toolbox.gateway.remote

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * The agent's snackbars, shown by the app, and the user's answers to them.
 */
@Rpc
interface SnackbarService {
    fun snackbars(): Flow<SnackbarInfo>

    suspend fun result(id: String, result: SnackbarResult)
}
