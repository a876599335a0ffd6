/*
 * Holds whether the enterprise license limit is exceeded, starting at false, and exposes it
 * read-only as a StateFlow.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EnterpriseLicenseLimitStatusManager : EnterpriseLicenseLimitStatusProvider {
    private val _isLicenseLimitExceeded = MutableStateFlow(false)
    override val isLicenseLimitExceeded: StateFlow<Boolean> = _isLicenseLimitExceeded.asStateFlow()

    /**
     * Collectors see the new value only when it differs from the current one.
     */
    fun updateLicenseLimitStatus(isExceeded: Boolean) {
        _isLicenseLimitExceeded.value = isExceeded
    }
}
