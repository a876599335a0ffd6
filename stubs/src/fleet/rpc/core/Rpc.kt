/* Stand-in for the kernel library's RPC helpers (no registry serves it): flows cross kotlinx-rpc as they are. */
package fleet.rpc.core

import kotlinx.coroutines.flow.Flow

fun <T> Flow<T>.toRpc(): Flow<T> = this
