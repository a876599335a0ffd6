package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.DataUrl

/**
 * Private constructor: instances come only from code inside this class; the logo may be null.
 */
internal data class OrganizationDetails private constructor(
    val name: String,
    val logoIconContent: DataUrl?,
)
