/*
 * Provides a coroutine dispatcher that runs blocks on the process's primordial main thread through
 * native interop on Windows and macOS, and on Dispatchers.Default on Linux. Each block is wrapped
 * in a native callback that stays in a shared concurrent set until the main thread runs it.
 * initialize creates the Windows message window. `Primordial` returns a lazily created instance
 * that has been initialized, while `primordial` returns a separate instance without that call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.QueueOnMainThreadCallback
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import org.tinylog.kotlin.Logger

class PrimordialMainDispatcher : MainCoroutineDispatcher() {

    internal val callbacks = ConcurrentHashMap.newKeySet<QueueOnMainThreadCallback>()

    fun initialize() {
        //init message handlers
        if (OS.isWindows) {
            NativeInteropWin32.INSTANCE.createMessageWindow()
        }
    }

    /**
     * Immediate dispatch is not supported, so reading this property throws.
     */
    override val immediate: MainCoroutineDispatcher
        get() = throw UnsupportedOperationException()

    // Callbacks are kept referenced in the set until the main thread has run them
    private fun createAndRegisterCallback(block: Runnable): QueueOnMainThreadCallback =
        object : QueueOnMainThreadCallback {
            override fun callback() {
                // The callback removes itself before running the block, so the set only holds
                // callbacks that are still waiting.
                callbacks.remove(this)
                block.run()
            }
        }.also {
            callbacks.add(it)
        }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        when (OS.type) {
            OS.Type.Windows -> NativeInteropWin32.INSTANCE.queueOnMainThread(createAndRegisterCallback(block))

            OS.Type.Linux -> {
                Logger.debug("Running on primordial main thread is not supported on ${OS.type} OS. Coroutine will run in Default pool")
                Dispatchers.Default.dispatch(context, block)
            }

            OS.Type.Mac -> NativeInteropMacOs.INSTANCE.queueOnMainThread(createAndRegisterCallback(block))
        }
    }


}

private val instance = PrimordialMainDispatcher()

@get:JvmName("getPrimordialInstance")
val Dispatchers.primordial: PrimordialMainDispatcher
    get() = instance

private val primordialMainDispatcher by lazy { PrimordialMainDispatcher().also { it.initialize() } }

/** Runs coroutines on the process's primordial main thread (Dispatchers.Default on Linux). */
val Dispatchers.Primordial: PrimordialMainDispatcher
    get() = primordialMainDispatcher
