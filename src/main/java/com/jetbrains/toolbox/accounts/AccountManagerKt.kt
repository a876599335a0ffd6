@file:JvmName("AccountManagerKt")

package com.jetbrains.toolbox.accounts

/**
 * single() throws unless exactly one provider of that type is registered.
 */
val AccountManager.jba: JetBrainsAccountProvider get() = providers.filterIsInstance<JetBrainsAccountProvider>().single()
val AccountManager.enterprise: ToolboxEnterpriseAccountProvider get() = providers.filterIsInstance<ToolboxEnterpriseAccountProvider>().single()
val AccountManager.space: SpaceAccountProvider get() = providers.filterIsInstance<SpaceAccountProvider>().single()
