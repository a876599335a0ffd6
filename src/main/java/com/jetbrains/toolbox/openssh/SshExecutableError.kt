/*
 * Exception that keeps the rejected path, puts it in the message and passes no cause.
 */
package com.jetbrains.toolbox.openssh

class SshExecutableError(val path: String) : SshException("The path '$path' doesn't point a valid OpenSSH client", null)
