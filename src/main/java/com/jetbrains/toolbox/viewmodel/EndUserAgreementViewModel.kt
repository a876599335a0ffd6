/*
 * Exposes the end user agreement text and state, plus operations to accept it and to record
 * statistics consent.
 */
package com.jetbrains.toolbox.viewmodel

import kotlinx.coroutines.flow.StateFlow

interface EndUserAgreementViewModel {
  val state: StateFlow<EndUserAgreementState>
  val euaText: String

  fun setAccepted(accept: Boolean)
  fun setStatisticsReportingAllowed(allow: Boolean)
  fun validateEuaAccepted(): Boolean
  fun acceptEua()
}
