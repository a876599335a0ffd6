/*
 * Plain Exception subclass whose only payload is the message text.
 */
package com.jetbrains.toolbox.accounts

class AuthorizationRejectionException(message: String) : Exception(message)
