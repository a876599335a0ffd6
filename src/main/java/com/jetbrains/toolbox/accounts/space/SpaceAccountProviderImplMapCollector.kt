/*
 * Maps each refresh status to true only when it is Refreshing with reason USER_REQUEST. Every
 * other status, including non-Refreshing ones, maps to false.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.FlowCollector

class SpaceAccountProviderImplMapCollector<T> constructor(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(((value as ApplicationsRefreshStatus) as? ApplicationsRefreshStatus.Refreshing)?.reason == ModelUpdateReason.USER_REQUEST)
    }
}
