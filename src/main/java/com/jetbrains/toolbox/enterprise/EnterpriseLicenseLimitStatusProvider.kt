/*
 * Read-only view of the enterprise license-limit-exceeded state.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.coroutines.flow.StateFlow

interface EnterpriseLicenseLimitStatusProvider {
    val isLicenseLimitExceeded: StateFlow<Boolean>
}
