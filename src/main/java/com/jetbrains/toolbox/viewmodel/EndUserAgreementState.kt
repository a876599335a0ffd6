/*
 * Holds the acceptance, validity and statistics consent flags of the end user agreement.
 */
package com.jetbrains.toolbox.viewmodel

data class EndUserAgreementState(val accepted: Boolean, val valid: Boolean, val statisticsReportingAllowed: Boolean)
