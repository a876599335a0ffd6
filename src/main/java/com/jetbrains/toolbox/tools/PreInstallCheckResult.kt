/*
 * Outcome of a pre-install check: it will succeed, will fail or may fail, and each failure carries
 * a localizable reason.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString

sealed interface PreInstallCheckResult {

    data object WillSucceed : PreInstallCheckResult

    data class WillFail(val reason: LocalizableString) : PreInstallCheckResult

    data class MayFail(val reason: LocalizableString) : PreInstallCheckResult
}
