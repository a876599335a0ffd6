package com.jetbrains.toolbox.rpc

/**
 * Private, so only this file can see it; it has one constant.
 */
private enum class RpcSerializer {
    Rpc
}
