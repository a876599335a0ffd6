/*
 * Runs a Unix domain socket server that receives askpass prompts and writes back answers from an
 * AskpassHandler. Construction creates and binds the socket file and a selector. runInScope then
 * starts a selector loop that accepts clients, reads one request from each and passes it through a
 * shared flow to a second coroutine. That coroutine asks the handler, stores the answer by channel
 * and re-registers the channel for writing, so the loop then writes the reply and closes the
 * connection. When the job completes, the channels, the selector, the server channel and the
 * socket file are closed or removed.
 */
package com.jetbrains.toolbox.opensshAskpass

import com.jetbrains.toolbox.logPrefixContext
import com.jetbrains.toolbox.common.UnixDomainSocketsUtil
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.channels.spi.SelectorProvider
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import org.tinylog.kotlin.Logger

class AskpassSocketImpl(private val askpassHandler: AskpassHandler, wellKnownPaths: WellKnownPaths) {
  /**
   * Random per instance; a request must contain it exactly once, between the session id and the
   * prompt.
   */
  val separator = UUID.randomUUID().toString()
  private val socketUuid = UUID.randomUUID().toString().take(8)
  /**
   * Any leftover file at the path is deleted first, because binding a Unix socket fails when the
   * file already exists.
   */
  val socketPath = UnixDomainSocketsUtil.getSocketPath(wellKnownPaths, "s-" + socketUuid).toNioPath().also {
    it.createParentDirectories()
    if (it.exists()) {
      it.deleteExisting()
    }
  }
  private val serverSocketChannel: ServerSocketChannel =
    SelectorProvider.provider().openServerSocketChannel(StandardProtocolFamily.UNIX).run {
      configureBlocking(false)
    bind(UnixDomainSocketAddress.of(socketPath)).also {
      if (OS.isUnix) {
        // Limits the socket file to its owner, so other users cannot connect.
        val permissions = PosixFilePermissions.fromString("rwx------")
        Files.setPosixFilePermissions(socketPath, permissions)
      }
      Logger.debug("Server socket channel created for $socketPath")
    }
  }
  private val selector = Selector.open().also {
    serverSocketChannel.register(it, SelectionKey.OP_ACCEPT)
  }
  /**
   * Written by the handler coroutine and read by the selector loop, hence the concurrent map; an
   * entry lives from the handler's answer until the reply is written.
   */
  private val answers: MutableMap<SocketChannel, String> = ConcurrentHashMap()
  fun runInScope(coroutineScope: CoroutineScope): Job {
    val requestInput = MutableSharedFlow<RequestInput>()
    val job = coroutineScope.launch(Dispatchers.IO + logPrefixContext("Unix socket $socketUuid")) {
      // One buffer serves every connection, which works because the loop reads one connection at a
      // time and clears the buffer first; requests longer than 16 KiB are cut off at that size.
      val stringBuffer = ByteBuffer.allocate(16 * 1024)
      while (isActive) {
        Logger.trace("Going to select $socketPath")
        val unblockedNumber = selector.select(2000L) // wake up once in a while to check if stopped
        if (unblockedNumber <= 0) {
          continue
        }
        val i = selector.selectedKeys().iterator()
        while (i.hasNext()) {
          val key: SelectionKey = i.next()
          // The selector never clears its selected-key set itself, so without this removal the
          // same key would be handled again on the next pass.
          i.remove();
          if (!key.isValid) {
            continue
          }
          if (key.isAcceptable) {
            val conn = serverSocketChannel.accept()
            Logger.info("Accepted connection")
            conn.configureBlocking(false)
            conn.register(selector, SelectionKey.OP_READ)
          }
          if (key.isReadable) {
            val conn = key.channel() as SocketChannel
            Logger.info("Started reading")
            stringBuffer.clear()
            // Reads until the client closes (read < 0) or the buffer is full; after
            // connectionTimeout, isTimedOut is true and the partial data read so far is still
            // used.
            val isTimedOut = withTimeoutOrNull(connectionTimeout) {
              while (!isEndOfStream(stringBuffer)) {
                val read = conn.read(stringBuffer)
                if (read == 0) {
                  delay(1)
                  continue
                }
                if (read < 0) {
                  break
                }
              }
              false
            } ?: true
            Logger.info("Finished reading, timed out: $isTimedOut");
            // Read once: a client that closed its side stays readable, so it would be read again until answered.
            key.interestOps(0)

            val length = stringBuffer.position()
            val full = StandardCharsets.UTF_8.decode(stringBuffer.flip()).toString()
            Logger.debug("Got prompt of length $length:\n$full")

            // For example, "abc" + separator + "Password:" gives session id "abc" and prompt
            // "Password:"; zero separators, or two or more, reject the request and close the
            // connection.
            val split = full.split(separator)
            if (split.size != 2) {
              Logger.warn("Got incorrect prompt: $full")
              conn.close()
              continue
            }
            val sessionId = split.take(1).first()
            val prompt = split.takeLast(1).first()
            requestInput.emit(RequestInput(conn, sessionId, full, prompt))
          }
          if (key.isWritable) {
            val conn = key.channel() as SocketChannel
            // When the handler gave no answer, the connection is closed without writing anything.
            answers[conn]?.toByteArray()?.let { byteArray ->
              val data = ByteBuffer.wrap(byteArray)
              while (data.hasRemaining()) {
                conn.write(data)
              }
            }
            answers.remove(conn)
            conn.close()
          }
        }
      }
    }
    // Prompts are answered outside the selector loop; the reply is written once the channel becomes writable
    coroutineScope.launch(job) {
      requestInput.collect { request ->
        withContext(Dispatchers.IO) {
          val (conn, sessionId, full, prompt) = request
          val answer = askpassHandler.handleAskpass(sessionId, prompt)
          if (answer != null) {
            answers[conn] = answer
          }
          else {
            Logger.warn("Unhandled prompt:\n$full")
          }
          // Registering again with the same selector replaces the interest set of the existing key
          // with OP_WRITE.
          conn.register(selector, SelectionKey.OP_WRITE)
        }
      }
    }
    // Runs on normal completion and on cancellation alike.
    job.invokeOnCompletion {
      selector.keys().toList().forEach { it.channel().close() }
      selector.close()
      serverSocketChannel.close()
      Files.deleteIfExists(socketPath)
    }
    return job
  }

  /**
   * The variables that point an askpass client at this socket.
   */
  val environment: Map<String, String>
    get() = ToolboxAskpassEnvironmentProvider.getEnvironment(this)

  /**
   * A request ends when its client closes its side of the connection, or when it fills the buffer.
   */
  private fun isEndOfStream(buffer: ByteBuffer): Boolean = !buffer.hasRemaining()

  /**
   * Carries the connection so the answer can be matched to it; full is used only for logging.
   */
  private data class RequestInput(val conn: SocketChannel, val sessionId: String, val full: String, val prompt: String)

  companion object {
    // Bounds how long one request may take to read.
    private val connectionTimeout = 1.seconds
  }
}
