/*
 * Manages the plugin-facing account API and keeps accounts persisted as JSON in accountsPath. On
 * construction it loads the file into the provider, then writes every new accounts list the
 * provider publishes, and it forwards login and logout events to plugins. A single mutex
 * serializes reading and writing the file. Token, login and URI handling run inside a download
 * manager session, and internal connectivity and login exceptions are rethrown as their plugin API
 * equivalents.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.AccountWithStatus
import com.jetbrains.toolbox.api.core.auth.AuthEvent
import com.jetbrains.toolbox.api.core.auth.LoginException
import com.jetbrains.toolbox.api.core.auth.NetworkException
import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.withSession
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class PluginAuthManagerImpl<A : Account, LoginConfiguration>(
  private val accountProvider: PluginAccountProviderImpl<A, LoginConfiguration>,
  private val clazz: Class<A>,
  private val accountsPath: Path,
  private val fileSystem: FileSystem,
  private val accountSerializer: KSerializer<A>,
  private val downloadManager : DownloadManager,
  private val coroutineScope: CoroutineScope
) : PluginAuthManager<A, LoginConfiguration> {

  /**
   * Created with no replay or buffer, so an event emitted while nothing collects is not kept for
   * later subscribers.
   */
  override val events : MutableSharedFlow<AuthEvent> = MutableSharedFlow()

  /**
   * Lenient parsing that ignores unknown keys lets files with extra fields still load. The
   * contextual entry registers accountSerializer for the plugin's account class.
   */
  private val accountJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = true
    encodeDefaults = true
    serializersModule = SerializersModule {
      contextual(clazz.kotlin, accountSerializer)
    }
  }

  private val accountFileMutex = Mutex()

  init {
    // Loading finishes before collection starts, so the first list written is the one after
    // tryLoadAccounts. collectLatest cancels an in-progress store when a newer list arrives.
    coroutineScope.launch {
      loadAccounts()

      // Persist every change of the provider's accounts
      accountProvider.accounts.collectLatest(this@PluginAuthManagerImpl::storeAccounts)
    }

    // UNDISPATCHED runs the block in the caller until its first suspension, so the collector
    // subscribes to authEvent before the constructor returns.
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      accountProvider.authEvent.transform { it.toPluginAuthEvent()?.let { mapped -> emit(mapped) } }.collectLatest {
        events.emit(it)
      }
    }
  }

  /**
   * The default empty list lets a file without an "accounts" key decode. encodeDefaults writes the
   * key out even when the list is empty.
   */
  @Serializable
  private data class AccountsJson<A: Account>(val accounts: List<PluginAccountWrapper<A>> = emptyList())

  /**
   * A missing file, empty content, or any read or parse failure all yield an empty list. Failures
   * are logged and never thrown.
   */
  private fun loadAccountsJson(): AccountsJson<A> {
    return try {
      if (!fileSystem.exists(accountsPath)) {
        AccountsJson()
      } else {
        val json = fileSystem.source(accountsPath).buffer().use { it.readUtf8() }
        if (json.isEmpty()) {
          AccountsJson()
        } else {
          accountJson.decodeFromString(AccountsJson.serializer(accountSerializer), json)
        }
      }
    } catch (e: Exception) {
      Logger.warn(e, "Failed to load user accounts")
      AccountsJson()
    }
  }

  private suspend fun loadAccounts() {
    // Holding the mutex keeps a store from interleaving with this read.
    accountFileMutex.withLock {
      val accountsJson = loadAccountsJson()
      accountProvider.tryLoadAccounts(accountsJson.accounts)
    }
  }

  /**
   * The file is created only when there is something to save. With no accounts and no file nothing
   * is written, but if the file exists an empty list is written, so removed accounts disappear.
   */
  internal suspend fun storeAccounts(accounts: List<PluginAccountWrapper<A>>) {
    try {
      accountFileMutex.withLock {
        if (accounts.isEmpty() && !fileSystem.exists(accountsPath)) {
          Logger.info("No accounts exist and accounts file is empty")
          // This return leaves storeAccounts from inside the inline withLock, which still releases
          // the mutex.
          return
        }

        // Only the wrapper class name and id are logged for each account.
        Logger.info("Storing accounts: ${accounts.joinToString { "[${it::class.simpleName}] ${it.id}" }}")

        val json = accountJson.encodeToString(
          AccountsJson.serializer(accountSerializer),
          AccountsJson(accounts)
        )
        // The whole file is rewritten with the complete list each time.
        fileSystem.sink(accountsPath).buffer().use {
          it.writeUtf8(json)
        }
      }
    } catch (e: Exception) {
      // Failures are logged, not rethrown, so a failed write does not stop the collector in init.
      Logger.warn(e, "Failed to store user accounts")
    }
  }

  /**
   * Rebuilt from the provider's current accounts value on every access.
   */
  override val accountsWithStatus: List<AccountWithStatus<A>>
    get() = accountProvider.accounts.value.map { it.toAccountWithStatus() }

  override fun initiateLogin(loginConfiguration: LoginConfiguration): String {
    return accountProvider.initiateLogin(loginConfiguration)
  }

  /**
   * Returns null when the provider has no account with this id.
   */
  fun getAccountWithStatus(accountId: String): AccountWithStatus<A>? {
    return accountProvider.getAccount(accountId)?.let { it.toAccountWithStatus() }
  }

  override fun logout(accountId: String) {
    // Fire-and-forget: this returns before the logout finishes.
    coroutineScope.launch {
      accountProvider.logout(accountId)
    }
  }

  /**
   * Other exception types propagate unchanged.
   */
  override suspend fun getToken(accountId: String, forceRefresh: Boolean): OAuthToken {
    try {
      return downloadManager.withSession {
        PluginTokenWrapper(accountProvider.getAuth(accountId, forceRefresh).header)
      }
    }
    catch (e : NetworkConnectivityException) {
      throw NetworkException(e)
    }
    catch (e: LoginRequiredException){
      throw LoginException(e)
    }
  }

  fun canHandle(uri: URI): Boolean {
    return accountProvider.canHandle(uri)
  }

  suspend fun handle(uri: URI) {
    downloadManager.withSession {
      accountProvider.handle(uri)
    }
  }

  override suspend fun login(authConfig: LoginConfiguration, code: String): Boolean {
    return downloadManager.withSession {
      accountProvider.login(authConfig, code)
    }
  }
}
