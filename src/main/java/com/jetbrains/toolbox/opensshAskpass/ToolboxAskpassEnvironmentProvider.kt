package com.jetbrains.toolbox.opensshAskpass

object ToolboxAskpassEnvironmentProvider {
    /**
     * Environment variables (key / values) that point an askpass client at the given socket.
     */
    fun getEnvironment(askpassSocketImpl: AskpassSocketImpl): Map<String, String> {
        // Exactly two keys: the socket path as a string and the connection key separator.
        return mutableMapOf(
            "TB_ASKPASS_SOCKET_PATH" to askpassSocketImpl.socketPath.toString(),
            "TB_ASKPASS_CONNECTION_KEY_SEPARATOR" to askpassSocketImpl.separator,
        )
    }
}
