/*
 * Sets up a database kernel and runs caller code inside it. withInitializedKernel picks a follower
 * or leader transactor from the client flag, registers the entity types and a wall-clock entity in
 * one change, and then runs the block. On the leader only, the block runs inside storage that
 * loads and saves a JSON snapshot in the config directory. initializeKernel launches all this in a
 * given scope and blocks the caller until the kernel context is ready or the launch fails.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.EffectInstruction
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.MapAttribute
import com.jetbrains.rhizomedb.ReifyEntities
import com.jetbrains.rhizomedb.dbJson

import fleet.kernel.DbSource
import fleet.kernel.DurableSnapshotWithPartitions
import fleet.kernel.StorageKey
import fleet.kernel.transactor
import fleet.kernel.withStorage
import fleet.kernel.withTransactor
import fleet.kernel.rebase.AddCoder
import fleet.kernel.rebase.CompositeCoder
import fleet.kernel.rebase.CreateEntityCoder
import fleet.kernel.rebase.FollowerTransactorMiddleware
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.rebase.LocalInstructionCoder
import fleet.kernel.rebase.RemoveCoder
import fleet.kernel.rebase.RetractAttributeCoder
import fleet.kernel.rebase.RetractEntityCoder
import fleet.kernel.rebase.ValidateCoder
import fleet.kernel.rebase.initWorkspaceClock
import fleet.kernel.rete.Rete

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use

/**
 * Both transactor kinds take their encoder from this one set, so leader and follower encode
 * instructions with the same coders.
 */
val CommonInstructionSet: InstructionSet = InstructionSet(
  listOf(
    AddCoder,
    CompositeCoder,
    RemoveCoder,
    RetractAttributeCoder,
    RetractEntityCoder,
    LocalInstructionCoder(EffectInstruction::class),
    LocalInstructionCoder(MapAttribute::class),
    LocalInstructionCoder(ReifyEntities::class),
    ValidateCoder,
    CreateEntityCoder,
  )
)

val toolboxStorageKey = StorageKey("toolbox")

private fun CoroutineContext.kernelCoroutineContext(): CoroutineContext {
  // Each !! throws NullPointerException if the context has no Rete or DbSource element.
  return this.transactor + this[Rete]!! + this[DbSource.ContextElement]!!
}

suspend fun withInitializedKernel(
  client: Boolean,
  entityTypes: List<EntityType<*>>,
  configPath: Path,
  filesystem: FileSystem,
  clock: Clock,
  block: suspend CoroutineScope.() -> Unit,
) {
  val tx = if (client) FollowerTransactorMiddleware(CommonInstructionSet.encoder()) else LeaderTransactorMiddleware(CommonInstructionSet.encoder())
  // followers and the leader work in separate partitions
  val partition = if (client) 3 else 4
  tx.withTransactor(partition) {
    // This change runs before the storage wrapper and the block, so the registered types and the
    // clock entity exist before any snapshot is loaded or caller code runs.
    it.changeSuspend {
      initWorkspaceClock()
      entityTypes.forEach { entityType -> register(entityType) }
      WallClockEntity.create(clock)
    }
    val dbPath = configPath / "db.json"
    // writes to a temporary file first, then moves it over the database file
    fun persist(instructions: DurableSnapshotWithPartitions): Unit = run {
      val tmpPath = configPath / "db.json.tmp"
      // Creating the directory first lets the first save succeed when the config directory does
      // not yet exist.
      filesystem.createDirectories(configPath)
      filesystem.sink(tmpPath).buffer().use {
        dbJson.encodeToStream(instructions, it.outputStream())
      }
      // The move replaces the old file with the new snapshot in one step.
      filesystem.atomicMove(tmpPath, dbPath)
    }
    // only the leader keeps the database on disk
    val storageWrapper: suspend CoroutineScope.(suspend CoroutineScope.() -> Unit) -> Unit = if (client) {
      { it() }
    }
    else {
      { block ->
        withStorage(
          toolboxStorageKey,
          1000,
          load = {
            if (filesystem.exists(dbPath)) {
              // A missing db.json means a first start, so the leader begins from an empty
              // snapshot.
              filesystem.source(dbPath).buffer().use {
                dbJson.decodeFromStream(it.inputStream())
              }
            }
            else DurableSnapshotWithPartitions.Empty
          },
          store = { persist(it) },
          block = block
        )
      }
    }
    // For a client the wrapper just calls block, so nothing is loaded from or written to disk.
    storageWrapper {
      block()
    }
  }
}

fun initializeKernel(
  scope: CoroutineScope,
  client: Boolean,
  entityTypes: List<EntityType<*>>,
  configPath: Path,
  filesystem: FileSystem,
  extraBlock: suspend CoroutineScope.(suspend CoroutineScope.() -> Unit) -> Unit = { it() },
): CoroutineContext {
  val kernelContextDeferred = CompletableDeferred<CoroutineContext>()
  // the kernel lives until the scope is cancelled; its context is handed back once ready
  scope.launch {
    withInitializedKernel(
      client,
      entityTypes,
      configPath,
      filesystem,
      Clock.System,
    ) {
      // The context is published only when extraBlock calls its argument; the default does so at
      // once.
      extraBlock {
        kernelContextDeferred.complete(coroutineContext.kernelCoroutineContext())
        awaitCancellation()
      }
    }
  }.invokeOnCompletion { cause ->
    if (cause != null) kernelContextDeferred.completeExceptionally(cause)
  }
  // Returns the kernel context, or rethrows the failure or cancellation that ended the launched
  // coroutine before it was ready.
  return runBlocking {
    kernelContextDeferred.await()
  }
}
