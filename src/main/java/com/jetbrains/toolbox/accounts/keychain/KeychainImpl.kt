/*
 * Serializes access to a keychain backend and merges concurrent requests for the same service and
 * key. Each request first registers or joins an Operation in a map through
 * getCreateOrReplaceOperation. Backend calls then run under keychainLock, and they complete the
 * operation's deferred results. A write replaces any pending operation and completes it at once
 * with its own value, a read joins whatever is pending, and an update replaces only a pending
 * read. Finished operations remove themselves from the map only while they are still the
 * registered one.
 */
package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.LookupResult
import com.jetbrains.toolbox.accounts.toLookupResult
import com.jetbrains.toolbox.accounts.toNullableString
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

internal class KeychainImpl(
    private val keyring: KeychainBackend,
    private val coroutineScope: CoroutineScope,
) : Keychain {
    /**
     * Serializes every backend call. Where both locks are held, keychainLock is taken first and
     * operationsLock inside it, and no path takes them in the reverse order.
     */
    private val keychainLock = Mutex()
    /**
     * Guards the operations map and each check-then-complete of an operation's deferreds. It is
     * held only briefly and never across a backend call.
     */
    private val operationsLock = Mutex()

    // Pending keychain operations per key, so concurrent requests for the same entry can share results.
    private val operations = HashMap<OperationKey, Operation>()

    override val backend: String get() = keyring.name

    /**
     * runBlocking blocks the calling thread until the write has reached the backend or been
     * overtaken by a newer write.
     */
    override fun writeToKeychainBlocking(key: String, secret: String, service: String) {
        runBlocking { writeToKeychain(key, secret, service) }
    }

    override suspend fun writeToKeychain(key: String, secret: String, service: String) {
        val opKey = operationKey(service, key)
        // replaceIf runs inside operationsLock, so completing the pending operation with this
        // secret and registering the write happen in one step, and its waiters get the new value
        // without a backend call.
        val (_, operation) = getCreateOrReplaceOperation(
            key = opKey,
            create = { Operation.Write(secret) },
            replaceIf = {
                when (it) {
                    is Operation.Read -> {
                        it.result.complete(secret.toLookupResult())
                        true
                    }

                    is Operation.Write -> {
                        // A newer write overtakes a pending one; the older write then skips the
                        // backend.
                        it.result.complete(Unit)
                        true
                    }
                    is Operation.Update -> {
                        it.readResult.complete(secret.toLookupResult())
                        it.writeResult.complete(secret.toLookupResult())
                        true
                    }
                }
            },
        )

        // Every pending operation is replaced, so a write is always registered.
        if (operation == null) return

        // The backend write runs outside operationsLock, so a slow keychain call does not hold up
        // registration of new requests.
        keychainLock.withLock {
            // A newer write to the same key may already have overtaken this one.
            if (operation.isCompleted) return@withLock
            // setPasswordOrLog swallows backend errors, so a failed write still completes the
            // operation as done.
            setPasswordOrLog(keyring, opKey, secret)
            operationsLock.withLock {
                if (!operation.isCompleted) {
                    operation.result.complete(Unit)
                    // The identity check keeps a newer operation registered for the same key from
                    // being removed.
                    if (operations[opKey] === operation) operations.remove(opKey)
                }
            }
        }
    }

    override fun fetchFromKeychainBlocking(key: String, service: String): String? =
        runBlocking { fetchFromKeychain(key, service).toNullableString() }

    override suspend fun fetchFromKeychain(key: String, service: String): LookupResult<String> {
        val opKey = operationKey(service, key)
        // A read never replaces anything, so operation is non-null only when nothing was pending.
        val (previousOperation, operation) = getCreateOrReplaceOperation(
            key = opKey,
            create = { Operation.Read() },
            replaceIf = { false },
        )

        // Joins a pending request: two concurrent fetches of one key cause one backend read, and
        // the second awaits the first Read's deferred. A pending Write answers at once with its
        // value.
        val result = when (previousOperation) {
            is Operation.Read -> previousOperation.result
            is Operation.Write -> return previousOperation.value.toLookupResult()
            is Operation.Update -> previousOperation.readResult
            // With no previous operation, create always runs, so operation is set here.
            null -> operation!!.result
        }

        if (operation != null) {
            // Launched in coroutineScope rather than as a child of the caller, so the read carries
            // on for other waiters even if this caller is cancelled.
            coroutineScope.launch {
                keychainLock.withLock {
                    // Skips the backend when a write has already completed this read with its
                    // secret.
                    if (operation.isCompleted) return@launch

                    Logger.debug {
                        "About to fetch from keychain '${keyring.name}': available=${keyring.isAvailable}, " +
                            "service='$service', actualService='${opKey.service}', key='$key'"
                    }

                    val value = getPasswordAsLookupResult(keyring, opKey)

                    operationsLock.withLock {
                        if (!operation.isCompleted) {
                            result.complete(value)
                            if (operations[opKey] === operation) operations.remove(opKey)
                        }
                    }
                }
            }
        }

        return result.await()
    }

    override suspend fun updateInKeychain(
        key: String,
        service: String,
        transform: suspend (String) -> LookupResult<String>,
    ): LookupResult<String> {
        val opKey = operationKey(service, key)
        // Only a pending Read is replaced, and its in-flight result is reused as this update's
        // read.
        val (previousOperation, operation) = getCreateOrReplaceOperation(
            key = opKey,
            create = { Operation.Update() },
            replaceIf = { it is Operation.Read },
        )

        // A pending write wins and its value is returned without calling transform. A pending
        // update is joined and its final result returned, so only one transform runs per key at a
        // time.
        if (previousOperation is Operation.Write) return previousOperation.value.toLookupResult()
        if (previousOperation is Operation.Update) return previousOperation.writeResult.await()
        operation!!

        val readResult = when (previousOperation) {
            is Operation.Read -> previousOperation.result
            else -> {
                coroutineScope.launch {
                    keychainLock.withLock {
                        if (operation.isCompleted) return@launch

                        val value = getPasswordAsLookupResult(keyring, opKey)

                        operationsLock.withLock {
                            if (!operation.readResult.isCompleted) operation.readResult.complete(value)
                        }
                    }
                }
                operation.readResult
            }
        }.await()
        // Forwards a joined Read's result so fetchers that joined this Update through readResult
        // receive it; it does nothing when readResult is already complete.
        operation.readResult.complete(readResult)

        // A write that overtook this update has completed both results with its secret, which is
        // then returned.
        if (operation.isCompleted) return operation.writeResult.await()
        // A NotFound or Unavailable read ends the update without calling transform, and updates
        // that joined this one receive the same result.
        if (readResult !is LookupResult.Found) {
            operationsLock.withLock {
                if (!operation.isCompleted) {
                    operation.writeResult.complete(readResult)
                    if (operations[opKey] === operation) operations.remove(opKey)
                }
            }
            return readResult
        }

        // A throwing transform becomes Unavailable, carrying the exception's class name and
        // message, so the stored value stays untouched.
        val newValue: LookupResult<String> = try {
            transform(readResult.value)
        } catch (error: Exception) {
            Logger.error(error, "Failed to update key $key in keychain $backend for service $service")
            LookupResult.Unavailable(error::class.simpleName + " " + error.message)
        }

        // Only a changed, available value is written back; otherwise the read value is the result.
        if (newValue !is LookupResult.Unavailable && newValue != readResult) {
            // Writes only if no write has overtaken the update in the meantime; either way
            // writeResult ends up holding the final value.
            if (!operation.isCompleted) {
                coroutineScope.launch {
                    keychainLock.withLock {
                        if (operation.isCompleted) return@launch

                        // NotFound clears the entry: an empty secret reads as missing.
                        setPasswordOrLog(keyring, opKey, newValue.toNullableString().orEmpty())

                        operationsLock.withLock {
                            if (!operation.isCompleted) {
                                operation.writeResult.complete(newValue)
                                if (operations[opKey] === operation) operations.remove(opKey)
                            }
                        }
                    }
                }
            }
            // If a write overtakes before the launched coroutine runs, this returns that write's
            // secret instead of newValue.
            return operation.writeResult.await()
        }

        operationsLock.withLock {
            if (!operation.isCompleted) {
                operation.writeResult.complete(readResult)
                if (operations[opKey] === operation) operations.remove(opKey)
            }
        }
        return readResult
    }

    // Returns the operation pending for the key and the newly registered one, or null if none was registered.
    private suspend fun <O : Operation> getCreateOrReplaceOperation(
        key: OperationKey,
        create: () -> O,
        replaceIf: (Operation) -> Boolean,
    ): Pair<Operation?, O?> = operationsLock.withLock {
        // Runs with operationsLock held, so the lookup, replaceIf's side effects and the
        // registration happen atomically.
        val previous = operations[key]

        var operation: O? = null
        if (previous == null || replaceIf(previous)) {
            operation = create()
            operations[key] = operation
        }

        previous to operation
    }

    private fun operationKey(service: String, key: String) =
        OperationKey(service = getActualService(service), key = key)

    companion object {
        // SNAPSHOT builds prefix the service, so "X" becomes "Toolbox Dev: X" and their entries
        // stay apart from those of release builds.
        internal fun getActualService(service: String) = when {
            Build.isSNAPSHOT -> "Toolbox Dev: $service"
            else -> service
        }

        // Data class equality lets the map match requests by resolved service and key.
        private data class OperationKey(val service: String, val key: String)

        private sealed interface Operation {
            /**
             * True once every result a waiter might await is set; operations check it to skip
             * backend calls that a write has already answered.
             */
            val isCompleted: Boolean

            class Read(val result: CompletableDeferred<LookupResult<String>> = CompletableDeferred()) : Operation {
                override val isCompleted: Boolean get() = result.isCompleted
            }

            class Write(val value: String, val result: CompletableDeferred<Unit> = CompletableDeferred()) : Operation {
                override val isCompleted: Boolean get() = result.isCompleted
            }

            class Update(
                val readResult: CompletableDeferred<LookupResult<String>> = CompletableDeferred(),
                val writeResult: CompletableDeferred<LookupResult<String>> = CompletableDeferred(),
            ) : Operation {
                /**
                 * Both halves must be set, because the read half completes before the write half.
                 */
                override val isCompleted: Boolean get() = writeResult.isCompleted && readResult.isCompleted
            }
        }

        private fun getPasswordAsLookupResult(
            backend: KeychainBackend,
            opKey: OperationKey,
        ): LookupResult<String> = try {
            Logger.debug {
                "About to fetch from keychain '${backend.name}': available=${backend.isAvailable}, " +
                    "service='${opKey.service}', key='${opKey.key}'"
            }
            val result = backend.getPassword(opKey.service, opKey.key)
            // A null or empty secret counts as NotFound, which matches how an update clears an
            // entry by writing an empty string.
            result?.takeIf { it.isNotEmpty() }?.toLookupResult() ?: LookupResult.NotFound("not found")
        } catch (error: Exception) {
            Logger.info(
                error,
                "Couldn't read key ${opKey.key} in keychain ${backend.name} for service ${opKey.service}",
            )
            // Read errors become Unavailable and are logged only at info level.
            LookupResult.Unavailable("unavailable")
        }

        private fun setPasswordOrLog(backend: KeychainBackend, opKey: OperationKey, secret: String) = try {
            Logger.debug {
                "About to write into keychain '${backend.name}': available=${backend.isAvailable}, " +
                    "service='${opKey.service}', key='${opKey.key}'"
            }
            // Errors are logged and not rethrown, so callers cannot tell a failed write from a
            // successful one.
            backend.setPassword(opKey.service, opKey.key, secret)
        } catch (error: Exception) {
            Logger.error(
                error,
                "Failed to write key ${opKey.key} to keychain ${backend.name} for service ${opKey.service}",
            )
        }
    }
}
