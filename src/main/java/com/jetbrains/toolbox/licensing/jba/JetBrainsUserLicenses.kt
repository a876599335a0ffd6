/*
 * Deserializes a user's license assets and turns each into a LicenseInfo. The expiry string
 * becomes an instant at the start of that day in the system default time zone. An asset counts as
 * active only when neither suspended nor cancelled.
 */
package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.licensing.JBALicenseInfo
import com.jetbrains.toolbox.licensing.LicenseInfo
import com.jetbrains.toolbox.licensing.SalesCode
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.serialization.Serializable
import org.tinylog.Logger

@Serializable()
data class JetBrainsUserLicenses(

    val assets: List<UserAsset>,

    ) {
    @Serializable()
    data class UserAsset(
        public val code: String,
        private val name: String,
        private val licenseId: String,
        private val suspended: Boolean,
        private val cancelled: Boolean,
        private val expires: String? = null,
        private val allowance: List<UserAllowance> = emptyList()
    ) {
        fun toLicenseInfo(): LicenseInfo {
            return JBALicenseInfo(
                name = this.name,
                licenseId = licenseId,
                validUntil = try {
                    // A missing expiry gives null, and an unparsable one is logged and also gives
                    // null rather than failing the whole conversion.
                    this.expires?.let {
                        LocalDate.parse(it, LocalDate.Formats.ISO).atStartOfDayIn(TimeZone.currentSystemDefault())
                    }
                } catch (e: Exception) {
                    Logger.error(e, "Couldn't parse the license expiration date $expires")
                    null
                },
                active = !suspended && !cancelled,
                products = (allowance.map { SalesCode(it.code) } + SalesCode(code)).distinct()
            )
        }
    }

    @Serializable()
    data class UserAllowance(
        val code: String,
        private val name: String
    )

}
