package com.jetbrains.toolbox.gateway.spaceport.auth

import com.jetbrains.toolbox.DataUrl

/**
 * The organisation of an account, with its logo when it has one.
 */
data class OrganizationDetails(val name: String, val logoIconContent: DataUrl?)
