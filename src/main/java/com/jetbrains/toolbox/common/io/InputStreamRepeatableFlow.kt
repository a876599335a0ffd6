/*
 * Starts a daemon thread on construction that reads the input stream line by line and hands each
 * line to a FinishMarkedSharedFlow sized 50, which collectors reach through flow; once reading
 * stops, whether normally or by an exception, the flow is marked finished.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.coroutines.flow.FinishMarkedSharedFlow
import java.io.InputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

/**
 * Flow that process lines from [inputStream] and keeps them in the buffer of size 50.
 */
class InputStreamRepeatableFlow(id: String, private val inputStream: InputStream) {
    companion object {}

    internal val internalFlow = FinishMarkedSharedFlow<String>(50)

    val flow: Flow<String> get() = internalFlow.getFlow()

    private val thread = thread(isDaemon = true, name = "input stream reader $id") {
        Logger.info("id $id: starting listening for input")
        try {
            inputStream.bufferedReader().use {
                for (line in it.lineSequence()) {
                    // runBlocking makes the reader thread wait until each line is accepted before
                    // it reads the next.
                    runBlocking { internalFlow.onNext(line) }
                }
            }
        } finally {
            runBlocking { internalFlow.onFinish() }
            Logger.info("id $id: finishing listening for input")
        }
    }
}
