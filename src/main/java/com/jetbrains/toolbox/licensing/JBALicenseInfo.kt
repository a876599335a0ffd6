/*
 * A serializable general-type license that keeps its name and license ID private, exposing only a
 * localizable display name, and always reports its type as GENERAL.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * License of the [LicenseType.GENERAL] type.
 */
@Serializable
data class JBALicenseInfo(
    private val name: String,
    override val active: Boolean,
    override val validUntil: Instant?,
    override val products: List<SalesCode>,
    private val licenseId: String
) : LicenseInfo {
    val displayName: LocalizableString = notr(name)

    override val type: LicenseType
        get() = LicenseType.GENERAL
}
