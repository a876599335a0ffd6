/*
 * Runs a line-based JSON handshake between a client and a server of the agent network API. Each
 * side first sends a hello carrying its version and capabilities, then reads the other's hello.
 * The client then either confirms the check, asks the server to update, or aborts, and the server
 * answers. clientPart and serverPart wrap private Impl methods that signal protocol violations
 * with HandshakeException. The wrappers turn that exception into an Abort message to the peer and
 * a HandshakeResult.Error. Both sides read from the same one-message-per-line stream, so every
 * send must be matched by a read on the other end in the same order.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.agent.AgentConstants
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider.VersionNumber
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Writer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

class HandshakeProcedure(private val versionProvider: AgentNetworkApiInfoProvider) {
  /**
   * Built on first use, so minimalVersion is read only when the client finds the server too old;
   * this is the message it sends in that case.
   */
  private val updateMessage: HandshakeMessage by lazy { HandshakeMessage.UpdateYourself(versionProvider.minimalVersion) }
  /**
   * Built on first use and sent only by the server when the client's version fails checkVersion.
   */
  private val clientTooOldMessage: HandshakeMessage by lazy { HandshakeMessage.ClientTooOld(versionProvider.minimalVersion) }

  @Serializable
  data class ConcurrentConnection(val identity: String)

  /**
   * serverPartImpl fills the list with at most one entry, whose identity is empty, and always sets
   * concurrentConnectionsSupport to false.
   */
  @Serializable
  data class ConcurrentConnectionsCapability(
    val concurrentConnections: List<ConcurrentConnection>,
    val concurrentConnectionsSupport: Boolean,
  )

  /**
   * The client always sends this with no contents, and serverPartImpl reads only the version from
   * ClientHello.
   */
  @Serializable
  data class ClientCapabilities(
    val dummy: String? = null
  )

  @Serializable
  data class ServerCapabilities(
    val concurrentConnectionsCapability: ConcurrentConnectionsCapability,
  )

  /**
   * Asks only when a connection already exists and the server cannot host both; only the first
   * identity is passed on. For example, [a] with support false calls userDecision("a"), while an
   * empty list returns true without asking.
   */
  suspend fun ConcurrentConnectionsCapability.askUserIfNeeded(
    userDecision: suspend (String) -> Boolean,
  ): Boolean = if (concurrentConnections.isNotEmpty() && !concurrentConnectionsSupport) {
    userDecision(concurrentConnections[0].identity)
  } else {
    true
  }

  /**
   * Returns null when the list is empty.
   */
  fun ConcurrentConnectionsCapability.getIdentity() = concurrentConnections.firstOrNull()?.identity

  /**
   * Reads a handshake message from the remote side;
   * [allowAbort] allows the remote side to abort the handshake at this step
   */
  private fun readMessage(reader: BufferedReader, allowAbort: Boolean = false): HandshakeMessage {
    // readLine returns null at end of stream, which here means the peer closed before the
    // handshake finished.
    val line = reader.readLine() ?: handshakeError("Remote end finished connection")

    // The agent can answer with this plain-text line instead of JSON. It is checked before parsing
    // so the error says unauthorized rather than invalid message.
    if (line.startsWith(AgentConstants.NO_AUTH_MSG)) {
      handshakeError("Unauthorized connection to agent")
    }

    val message = try {
      // The type tag written from each subclass's SerialName picks which message class is decoded.
      json.decodeFromString<HandshakeMessage>(line)
    } catch (e: SerializationException) {
      throw HandshakeException("Invalid handshake message", e)
    }

    // Anyone can send an Abort in every step, yet we don't want to process aborts unless it's expected
    if (message is HandshakeMessage.Abort && !allowAbort) {
      throw HandshakeException("Got unexpected ABORT message from remote side")
    }

    return message
  }

  /**
   * Send a message to the remote side
   */
  private fun sendMessage(writer: Writer, msg: HandshakeMessage) {
    // The trailing newline ends the message for the peer's readLine. The flush is needed because
    // the peer blocks on that read until the buffered bytes arrive.
    writer.write(Json.encodeToString(msg) + "\n")
    writer.flush()
  }

  /**
   * Shortcut method to throw handshake error in case of invalid messages received
   */
  private fun handshakeError(msg: String): Nothing = throw HandshakeException(msg)

  /**
   * Client-side handshake procedure
   */
  suspend fun clientPart(reader: BufferedReader, writer: BufferedWriter, clientDecisions: ClientDecisions, supportsRedeploy: Boolean): HandshakeResult {
    // Only HandshakeException is caught; I/O errors from the reader or writer reach the caller.
    return try {
      clientPartImpl(reader, writer, clientDecisions, supportsRedeploy)
    } catch (e: HandshakeException) {
      // Tells the server to stop waiting for further client messages.
      sendMessage(writer, HandshakeMessage.Abort)
      Logger.error(e, "Exception occurred during handshake")
      HandshakeResult.Error(e.message)
    }
  }

  private suspend fun clientPartImpl(
    reader: BufferedReader,
    writer: Writer,
    decisions: ClientDecisions,
    supportsRedeploy: Boolean,
  ): HandshakeResult {
    // The client hello goes out before anything is read; the server also sends its hello first, so
    // neither side waits on the other.
    sendMessage(writer, HandshakeMessage.ClientHello(versionProvider.version, ClientCapabilities()))

    val reply = readMessage(reader)
    val serverHello = (reply as? HandshakeMessage.ServerHello
      ?: handshakeError("Expected api version message, got: $reply"))

    // Checks the server's version against this side's minimal version.
    val remoteVersionCheck = checkVersion(serverHello.version)
    if (remoteVersionCheck) {
      val connectionAccepted = serverHello.capabilities.concurrentConnectionsCapability.askUserIfNeeded { identity ->
        decisions.shouldKickUsersAndConnect(identity)
      }
      if (connectionAccepted) {
        sendMessage(writer, HandshakeMessage.CheckSuccess)
        // After its own check of the client's version, the server answers with either CheckSuccess
        // or ClientTooOld.
        val serverReply = readMessage(reader)
        return when (serverReply) {
          is HandshakeMessage.ClientTooOld -> HandshakeResult.ServerFailure(versionProvider.version, serverReply.minimalVersion)
          is HandshakeMessage.CheckSuccess -> HandshakeResult.Success
          else -> handshakeError("Expected version check reply, got: $serverReply")
        }
      } else {
        // The server accepts this Abort only when it advertised a concurrent connection, and maps
        // it to UserCancelled.
        sendMessage(writer, HandshakeMessage.Abort)

        return HandshakeResult.UserCancelled
      }
    } else {
      // The server's version is too old, so the client asks it to update itself to at least
      // minimalVersion.
      sendMessage(writer, updateMessage)

      return when (val msg = readMessage(reader)) {
        is HandshakeMessage.UpdateDeny -> {
          // With redeploy, the user is asked whether to close the running agent. Quit tells the
          // server to report ClientFailure with redeploy set to true.
          if (supportsRedeploy) {
            val connectionAcceptedDecision = serverHello.capabilities.concurrentConnectionsCapability.askUserIfNeeded { identity ->
              decisions.shouldCloseAgentAndRedeploy(identity)
            }
            if (connectionAcceptedDecision) {
              sendMessage(writer, HandshakeMessage.Quit)
              HandshakeResult.ClientFailure(versionProvider.version, serverHello.version, true)
            } else {
              sendMessage(writer, HandshakeMessage.Abort)
              HandshakeResult.UserCancelled
            }
          } else {
            // The server maps this Abort after UpdateDeny to ClientFailure with redeploy set to
            // false.
            sendMessage(writer, HandshakeMessage.Abort)
            HandshakeResult.ClientFailure(versionProvider.version, serverHello.version, false)
          }
        }

        is HandshakeMessage.WillUpdate -> {
          // The client sends nothing more; the server reports UpdateNeeded to its own caller.
          HandshakeResult.ServerWillUpdate
        }

        else -> handshakeError("Expected version check reply, got: $msg")
      }
    }
  }

  /**
   * Server-side handshake procedure
   */
  fun serverPart(reader: BufferedReader, writer: BufferedWriter, updateAllowed: Boolean = false, concurrentConnection: Boolean = false): HandshakeResult {
    return try {
      serverPartImpl(reader, writer, updateAllowed, concurrentConnection)
    } catch (e: HandshakeException) {
      sendMessage(writer, HandshakeMessage.Abort)

      // Only exceptions with a cause, such as JSON decode failures, are logged here. Plain
      // protocol errors are only returned.
      e.cause?.let { Logger.error(it, "Exception occurred during handshake") }
      HandshakeResult.Error(e.message)
    }
  }


  private fun serverPartImpl(reader: BufferedReader, writer: Writer, updateAllowed: Boolean, concurrentConnection: Boolean): HandshakeResult {
    // Advertises a placeholder entry with an empty identity and no concurrent support, so any
    // client whose version passes will prompt its user.
    val connectionCapability = ConcurrentConnectionsCapability(if (concurrentConnection) listOf(ConcurrentConnection("")) else emptyList(), false)

    val serverCapabilities = ServerCapabilities(
      concurrentConnectionsCapability = connectionCapability
    )

    sendMessage(writer, HandshakeMessage.ServerHello(versionProvider.version, serverCapabilities))

    val reply1 = readMessage(reader)
    val clientVersion = (reply1 as? HandshakeMessage.ClientHello
      ?: handshakeError("Expected api version message, got: $reply1"))

    // Abort is accepted here only when a concurrent connection was advertised, since only then can
    // the client's user decline.
    val reply2 = readMessage(reader, concurrentConnection)

    return when (reply2) {
      is HandshakeMessage.UpdateYourself -> {
        // The client's minimalVersion is kept so the failure result can report the version the
        // client needed.
        val versionToUpdate = reply2.minimalVersion
        if (updateAllowed) {
          sendMessage(writer, HandshakeMessage.WillUpdate)
          HandshakeResult.UpdateNeeded(reply2.minimalVersion)
        } else {
          sendMessage(writer, HandshakeMessage.UpdateDeny)

          // Quit means the client's user agreed to close and redeploy, and Abort means it did not
          // or could not.
          when (val msg = readMessage(reader, allowAbort = true)) {
            is HandshakeMessage.Quit -> HandshakeResult.ClientFailure(versionProvider.version, versionToUpdate, true)
            is HandshakeMessage.Abort -> HandshakeResult.ClientFailure(versionProvider.version, versionToUpdate, false)
            else -> handshakeError("Expected quit or abort message, got: $msg")
          }
        }
      }

      is HandshakeMessage.CheckSuccess -> if (checkVersion(clientVersion.version)) {
        sendMessage(writer, HandshakeMessage.CheckSuccess)
        HandshakeResult.Success
      } else {
        sendMessage(writer, clientTooOldMessage)
        HandshakeResult.ServerFailure(versionProvider.version, clientVersion.version)
      }

      is HandshakeMessage.Abort -> HandshakeResult.UserCancelled
      else -> handshakeError("Expected version check reply, got: $reply2")
    }

  }

  /**
   * rules:
   * if both version numbers are 0, the agent versions must match exactly
   * otherwise the remote version must be at least the minimal version; there is no upper bound check
   */
  private fun checkVersion(remoteNetworkApiVersion: VersionNumber) = if (remoteNetworkApiVersion.number == 0 && versionProvider.version.number == 0) {
    remoteNetworkApiVersion.agentVersion == versionProvider.version.agentVersion
  } else {
    remoteNetworkApiVersion >= versionProvider.minimalVersion
  }

  companion object {
    /**
     * Used by readMessage for decoding. ignoreUnknownKeys lets a peer send extra fields without
     * breaking this reader.
     */
    private val json = Json {
      isLenient = true
      prettyPrint = false
      ignoreUnknownKeys = true
      explicitNulls = false
    }

    /**
     * message is overridden as a non-null String so the wrappers can pass it straight to
     * HandshakeResult.Error.
     */
    private class HandshakeException(override val message: String, override val cause: Throwable? = null) : Exception(message, cause)

    /**
     * Polymorphic serialization of this sealed interface writes and reads a type tag taken from
     * each subclass's SerialName.
     */
    @Serializable
    private sealed interface HandshakeMessage {
      @Serializable
      @SerialName("client_hello")
      data class ClientHello(val version: VersionNumber, val capabilities: ClientCapabilities) : HandshakeMessage

      @Serializable
      @SerialName("server_hello")
      data class ServerHello(val version: VersionNumber, val capabilities: ServerCapabilities) : HandshakeMessage

      /**
       * The message from server to client that says that the client is too old.
       */
      @Serializable
      @SerialName("client_too_old")
      data class ClientTooOld(val minimalVersion: VersionNumber) : HandshakeMessage

      /**
       * The message from client to server that says that the server is too old and asks it to update.
       */
      @Serializable
      @SerialName("update_yourself")
      data class UpdateYourself(val minimalVersion: VersionNumber) : HandshakeMessage

      /**
       * Sent in both directions: by the client when the server's version passes and the user
       * agreed, and by the server when the client's version passes.
       */
      @Serializable
      @SerialName("check_success")
      data object CheckSuccess : HandshakeMessage

      /**
       * The message from server to tell that it doesn't update itself
       */
      @Serializable
      @SerialName("update_deny")
      data object UpdateDeny : HandshakeMessage

      /**
       * The message from server to tell that it will update itself
       */
      @Serializable
      @SerialName("will_update")
      data object WillUpdate : HandshakeMessage

      /**
       * The message from client after an update denial, when the redeploy was accepted
       */
      @Serializable
      @SerialName("quit")
      data object Quit : HandshakeMessage

      /**
       * The message from either side to terminate handshake procedure with failure
       */
      @Serializable
      @SerialName("abort")
      data object Abort : HandshakeMessage

    }
  }
}
