/*
 * Maps each refresh status to one boolean: true only for Refreshing with reason USER_REQUEST,
 * false for every other status or reason.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.FlowCollector

class UserRequestRefreshCollector(
  private val downstream: FlowCollector<Boolean>
) : FlowCollector<ApplicationsRefreshStatus> {
  override suspend fun emit(value: ApplicationsRefreshStatus) {
    downstream.emit((value as? ApplicationsRefreshStatus.Refreshing)?.reason == ModelUpdateReason.USER_REQUEST)
  }
}
