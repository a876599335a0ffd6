package com.jetbrains.toolbox.rpc

/**
 * The qualifier of the RPC serializers module; it has one constant.
 */
enum class RpcSerializer {
    Rpc
}
