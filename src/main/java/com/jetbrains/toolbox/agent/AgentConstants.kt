/*
 * Holds one shared string constant for the agent package.
 */
package com.jetbrains.toolbox.agent

object AgentConstants {
    val NO_AUTH_MSG = "NAUTH";
}
