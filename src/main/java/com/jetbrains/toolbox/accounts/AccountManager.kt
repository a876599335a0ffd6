package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.flow.SharedFlow

interface AccountManager : ProtocolHandler {
    /**
     * The jba and enterprise extensions require exactly one provider of each type here.
     */
    val providers: List<AccountProvider<Account>>

    val authEvent: SharedFlow<AuthEvent>
}
