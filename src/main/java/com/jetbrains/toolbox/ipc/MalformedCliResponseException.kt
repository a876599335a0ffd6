/*
 * The main instance's CLI reply could not be understood.
 */
package com.jetbrains.toolbox.ipc

class MalformedCliResponseException(response: String) : Throwable() {
    override val message: String = "Main instance returned malformed CLI response: '$response'"
}
