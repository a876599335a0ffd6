/*
 * Exposes a Space account as a service instance under its generator, taking id, name, URL and logo
 * from the account and matching filters against its domain or full name.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.valueMatches

class SpaceServiceInstance(
    private val account: SpaceAccount,
    override val parent: SpaceServiceGenerator,
) : ServiceInstance {
    override val id = account.id
    override val name = account.organizationName
    override val instanceUrl: String = account.instanceUrl
    val logo = account.organizationLogo

    override fun matches(filter: String): Boolean {
        return (account.domain.valueMatches(filter) || account.fullName.valueMatches(filter))
    }
}
