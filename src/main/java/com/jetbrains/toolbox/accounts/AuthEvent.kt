package com.jetbrains.toolbox.accounts

/**
 * The private constructor keeps every event type nested here, so a when over AuthEvent stays
 * exhaustive.
 */
sealed class AuthEvent private constructor(provider: AccountProvider<out Account>) {

    /**
     * The cast is unchecked because generics are erased, so nothing is checked at runtime. It lets
     * listeners use any event's provider without an out-projection.
     */
    val provider: AccountProvider<Account> = provider as AccountProvider<Account>

    /**
     * Shows that an user has successfully logged in
     *
     * [provider] is the source of the event
     * [account] is the user account to which the login is attached
     */
    class LoggedIn(
        provider: AccountProvider<out Account>,
        val account: Account,
        val config: AuthConfiguration
    ) : AuthEvent(provider)

    /**
     * Shows that an user has logged out
     *
     * [provider] is the source of the event
     * [account] is the user that has logged out
     */
    class LoggedOut(provider: AccountProvider<out Account>, val account: Account) :
        AuthEvent(provider)

    /**
     * Shows the user did not manage to log in
     */
    class Rejected(provider: AccountProvider<out Account>) : AuthEvent(provider)

    class MalformedToken(provider: AccountProvider<out Account>) : AuthEvent(provider)

    class ExtraAccountsRemoved(provider: JetBrainsAccountProvider, val activeAccount: JetBrainsAccount) :
        AuthEvent(provider)
}
