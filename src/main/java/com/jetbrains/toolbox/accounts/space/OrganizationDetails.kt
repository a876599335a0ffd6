package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.DataUrl

/**
 * An organization's name and logo; the logo may be null.
 */
data class OrganizationDetails(
    val name: String,
    val logoIconContent: DataUrl?,
)
