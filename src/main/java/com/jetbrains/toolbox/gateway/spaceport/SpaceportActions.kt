/*
 * Wraps the Spaceport dev-environment HTTP API as suspend calls that each return a Result instead
 * of throwing. Each public method builds a relative URL, often with a $fields projection, and
 * encodes any request body with the shared Json instance. It then hands off to getRequest,
 * postRequest or deleteRequest, which go through request and then decode the bytes. request opens
 * a DownloadManager session, and withToken fetches the account's OAuth token inside that session,
 * so withToken only works when the session is already in the coroutine context. Decoding failures
 * are logged with the raw body, and every non-cancellation error is folded into a failed Result.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.LoginException
import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportLoginConfiguration
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.withSession
import java.net.URLEncoder
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.coroutines.CancellationException

/**
 * Provides network request capabilities with OAuth token handling
 * and JSON serialization/deserialization for Spaceport API communication.
 *
 * @property authManager The authentication manager for OAuth tokens
 * @property downloadManager The download manager for network requests
 */
class SpaceportActions(
  private val authManager: PluginAuthManager<SpaceportAccount, SpaceportLoginConfiguration>,
  private val downloadManager: DownloadManager,
  internal val logger: Logger,
) {
  
  /**
   * One Json instance both encodes request bodies and decodes every response, so a change to these
   * settings affects both directions for every endpoint. The discriminator key is "className", the
   * same name as the field that createDevEnvironment sets on its payload.
   */
  private val jsonFormat = Json {
    // Polymorphic deserialization
    classDiscriminator = "className"
    // Responses may carry fields the target classes do not declare, and these are skipped rather
    // than failing the decode.
    ignoreUnknownKeys = true
    // Lenient parsing lets decodeResponse accept loosely formatted JSON, such as unquoted string
    // values.
    isLenient = true
    prettyPrint = true
  }
  
  /**
   * The "\$" escape keeps a literal dollar sign, because a bare $fields would be read as a Kotlin
   * string template. The same escape is needed in every URL below that carries a projection.
   */
  private val warmupsUrl = "/api/http/rd/dev-env/warmups?\$fields=warmup(id),warmupScore"
  
  // ==================== Public API Methods ====================
  
  /**
   * Fetches all dev environments for the current user.
   */
  internal suspend fun fetchSpaceportDevEnvironments(account: SpaceportAccount): Result<List<DevEnv>> {
    // The projection is wrapped in data(...) to match the DevEnvs envelope that the map below
    // unwraps. The devConfiguration part repeats the template projection used in fetchTemplates
    // and the single-environment projection used by the action methods. Keep them in step, or
    // DevEnv objects from different calls will carry different fields.
    val url = "/api/http/rd/dev-env/personal?" +
      "\$fields=" +
      "data(" +
      "id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories)," +
      "resources(milliCpus,memoryMb,volumeGb)," +
      "configurationSource(" +
      "devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)" +
      ")," +
      "ideVersionDetails(version,build,quality(name,order))," +
      "delayedDeletion," +
      "access)"
    
    // Result.map runs only on success and passes a failure through unchanged. Unlike mapCatching,
    // it does not catch exceptions thrown by its lambda.
    return getRequest(account, url, DevEnvs.serializer()).map { it.data }
  }
  
  /**
   * Fetches connection data for a dev environment.
   */
  internal suspend fun fetchDevEnvConnectionData(account: SpaceportAccount, workspaceId: String): Result<RdConnectionInfo?> {
    // The "id:" prefix selects the workspace by its identifier. workspaceId is inserted as given,
    // with no encoding.
    val url = "/api/http/rd/workspaces/gateway-connection?workspace=id:$workspaceId"
    // Because the serializer is nullable, a response body of JSON null becomes a successful Result
    // holding null rather than a failure.
    return getRequest(account, url, RdConnectionInfo.serializer().nullable)
  }
  
  /**
   * Fetches open links for a dev environment.
   */
  internal suspend fun fetchOpenLinks(account: SpaceportAccount, devEnvId: String): Result<OpenIdeLinks> {
    val url = "/api/http/rd/dev-env/$devEnvId/open-links"
    return getRequest(account, url, OpenIdeLinks.serializer())
  }
  
  /**
   * Fetches available templates (dev configurations).
   */
  internal suspend fun fetchTemplates(account: SpaceportAccount): Result<List<Template>> {
    val url = "/api/http/rd/dev-conf/available?" +
      "\$fields=data(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)"
    
    return getRequest(account, url, DevConfigurations.serializer()).map { it.data }
  }
  
  /**
   * Fetches last-used mappings for a given template.
   */
  internal suspend fun fetchLastUsedParameters(account: SpaceportAccount, templateId: String): Result<List<PersonalParameterMapping>> {
    val url = "/api/http/rd/dev-env/last-parameters?devConfId=$templateId"
    return getRequest(account, url, ListSerializer(PersonalParameterMapping.serializer()))
  }
  
  /**
   * Fetches warmups suitable for template.
   */
  internal suspend fun getSuitableWarmups(account: SpaceportAccount, templateId: String): Result<WarmupResult> {
    // The request always sends an empty branchOverrides list, so callers cannot pass branch
    // overrides through this method.
    val request = WarmupsRequest(
      templateId = templateId,
      branchOverrides = emptyList(),
    )
    
    // encodeToJsonElement and .jsonObject run outside request's try block. If either throws, the
    // exception leaves this method directly instead of arriving as a failed Result.
    val json = jsonFormat.encodeToJsonElement(WarmupsRequest.serializer(), request).jsonObject
    return postRequest(account, warmupsUrl, json, WarmupResult.serializer())
  }
  
  /**
   * Stops a dev environment (hibernate).
   */
  internal suspend fun stopDevEnvironment(account: SpaceportAccount, devEnvId: String): Result<DevEnv> {
    // The action endpoints take the same top-level projection without the data(...) envelope,
    // because each returns a single DevEnv.
    val actionUrl = "/api/http/rd/dev-env/$devEnvId/hibernate?" +
      "\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"
    // An empty JSON object is sent as the body. The state change is carried entirely by the URL,
    // and the response is the updated environment.
    return postRequest(account, actionUrl, JsonObject(emptyMap()), DevEnv.serializer())
  }
  
  /**
   * Restarts a dev environment.
   */
  internal suspend fun restartDevEnvironment(account: SpaceportAccount, devEnvId: String): Result<DevEnv> {
    val actionUrl = "/api/http/rd/dev-env/$devEnvId/restart?" +
      "\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"
    return postRequest(account, actionUrl, JsonObject(emptyMap()), DevEnv.serializer())
  }
  
  /**
   * Starts/activates a dev environment.
   */
  internal suspend fun activateDevEnvironment(account: SpaceportAccount, devEnvId: String): Result<DevEnv> {
    val actionUrl = "/api/http/rd/dev-env/$devEnvId/activate?" +
      "\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"
    return postRequest(account, actionUrl, JsonObject(emptyMap()), DevEnv.serializer())
  }
  
  /**
   * Renames a dev environment.
   */
  internal suspend fun renameDevEnvironment(account: SpaceportAccount, devEnvId: String, name: String): Result<DevEnv> {
    val actionUrl = "/api/http/rd/dev-env/$devEnvId/rename?" +
      "\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"
    // Only the new name is in the body. The name is not checked here, so an empty or duplicate
    // name is left for the server to accept or reject.
    val request = RenameRequest(name)
    val json = jsonFormat.encodeToJsonElement(RenameRequest.serializer(), request).jsonObject
    return postRequest(account, actionUrl, json, DevEnv.serializer())
  }
  
  /**
   * Deletes a dev environment.
   */
  internal suspend fun deleteDevEnvironment(account: SpaceportAccount, devEnvId: String): Result<DevEnv> {
    // The field projection is in the URL itself, so the query map passed to deleteRequest is
    // empty.
    val url = "/api/http/rd/dev-env/$devEnvId?" +
      "\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"
    return deleteRequest(account, url, emptyMap(), DevEnv.serializer())
  }
  
  /**
   * Cancels deletion of a dev environment.
   */
  internal suspend fun cancelDeletion(account: SpaceportAccount, devEnvId: String): Result<DevEnv> {
    val url = "/api/http/rd/dev-env/$devEnvId/cancel-deletion?" +
      "\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"
    return postRequest(account, url, JsonObject(emptyMap()), DevEnv.serializer())
  }
  
  /**
   * Generates a name for a dev environment.
   */
  internal suspend fun generateName(account: SpaceportAccount): Result<String> {
    val generateNameUrl = "/api/http/rd/dev-env/generate-name"
    return getRequest(account, generateNameUrl, String.serializer())
  }
  
  /**
   * Creates a new dev environment.
   */
  internal suspend fun createDevEnvironment(
    account: SpaceportAccount,
    devConfigurationId: String,
    warmupSnapshotId: String?,
    personalParameters: List<PersonalParameterMapping>?,
    reposWithBranch: List<RepoWithBranch>,
    name: String
  ): Result<DevEnvCreationResult> {
    val url = "/api/http/rd/dev-env"
    // A null parameter list becomes an empty list, so the creation payload always carries a list
    // for parametersIdToKey.
    val ppm = personalParameters ?: emptyList()
    val data = RdCreateDevEnv(
      CreateDevEnv(
        className = "RdCreateDevEnv.DevConfBased",
        devConfigurationId = devConfigurationId,
        name = name,
        reposToBranch = reposWithBranch,
        parametersIdToKey = ppm,
        warmupSnapshotId = warmupSnapshotId,
      )
    )
    // As in getSuitableWarmups, an encoding failure here throws out of the method instead of
    // becoming a failed Result.
    val j = jsonFormat.encodeToJsonElement(RdCreateDevEnv.serializer(), data).jsonObject
    return postRequest(account, url, j, DevEnvCreationResult.serializer())
  }
  
  /**
   * Fetches enabled feature flags.
   */
  internal suspend fun getFeatureFlags(account: SpaceportAccount): Result<List<String>> {
    val url = "/api/http/feature-flags/enabled"
    return getRequest(account, url, ListSerializer(String.serializer()))
  }
  
  /**
   * Fetches troubleshooting endpoint information for a dev environment.
   */
  internal suspend fun getTroubleshootingEndpoint(account: SpaceportAccount, devEnvId: String): Result<ReportInit> {
    val url = "/api/http/rd/troubleshooting/init?devEnvId=$devEnvId"
    return getRequest(account, url, ReportInit.serializer())
  }
  
  /**
   * Fetches repository branches matching the given substring.
   */
  internal suspend fun getRepoBranches(account: SpaceportAccount, repositoryId: String, branchQuery: String = ""): Result<List<String>> {
    // The substring is form-encoded before it goes into the query. For example, "feature/x y"
    // becomes "feature%2Fx+y". The default "" encodes to "", so the request ends with
    // "branchSubstring=". repositoryId is inserted without encoding.
    val encodedQuery = URLEncoder.encode(branchQuery, Charsets.UTF_8)
    val url = "/api/http/rd/repo-connections/branches?repositoryId=$repositoryId&branchSubstring=$encodedQuery"
    return getRequest(account, url, RepoBranchesResponse.serializer()).map { it.data }
  }
  
  /**
   * Fetches all personal parameters for the user.
   */
  internal suspend fun getMyParameters(account: SpaceportAccount): Result<List<UserParameter>> {
    val url = "/api/http/rd/personal-parameters"
    return getRequest(account, url, ListSerializer(UserParameter.serializer()))
  }
  
  /**
   * Creates a new personal parameter.
   */
  internal suspend fun createNewParameter(account: SpaceportAccount, key: String, value: String): Result<String> {
    val url = "/api/http/rd/personal-parameters"
    val requestData = CreatePersonalParameterRequest(
      NewPersonalParameterData(key = key, value = value)
    )
    // The key/value pair is nested inside a wrapper object before encoding. The String result is
    // whatever JSON string the server returns.
    val json = jsonFormat.encodeToJsonElement(CreatePersonalParameterRequest.serializer(), requestData).jsonObject
    return postRequest(account, url, json, String.serializer())
  }
  
  // ==================== Response Decoding ====================
  
  /**
   * Decodes a response from bytes into the target type.
   */
  private fun <T> decodeResponse(response: ByteArray, serializer: KSerializer<T>): T {
    // An empty body cannot be parsed as JSON, so a placeholder is chosen. With the String
    // serializer, "\"\"" decodes to "", so generateName and createNewParameter succeed with an
    // empty string. With any other serializer, "{}" is used, which decodes only when the target
    // class accepts an empty object. The equality test matches the plain String serializer only,
    // not a nullable variant.
    val bodyString = when {
      response.isEmpty() && serializer == String.serializer() -> "\"\""
      response.isEmpty() -> "{}"
      else -> response.decodeToString()
    }
    
    // Only SerializationException is caught for logging. Other exception types skip the log, but
    // mapCatching in the callers still turns them into a failed Result.
    return try {
      jsonFormat.decodeFromString(serializer, bodyString)
    } catch (e: SerializationException) {
      // The raw body is logged before rethrowing. The callers run this inside Result.mapCatching,
      // so the exception reaches them as a failed Result, not as a throw.
      logger.warn("Failed to decode response: $bodyString")
      // Rethrowing keeps the original exception, so the failed Result carries the real decoding
      // error rather than a generic one.
      throw e
    }
  }
  
  // ==================== Internal Request Methods ====================
  
  /**
   * Performs a GET request and deserializes the response.
   */
  private suspend fun <T> getRequest(
    account: SpaceportAccount,
    url: String,
    serializer: KSerializer<T>
  ): Result<T> = request(account, url, getRequest())
    .mapCatching { responseBody -> decodeResponse(responseBody, serializer) }
  
  /**
   * Performs a POST request with JSON body and deserializes the response.
   */
  private suspend fun <T> postRequest(
    account: SpaceportAccount,
    url: String,
    body: JsonObject,
    serializer: KSerializer<T>
  ): Result<T> = request(account, url, postRequest(body))
    .mapCatching { responseBody -> decodeResponse(responseBody, serializer) }
  
  /**
   * Performs a DELETE request and deserializes the response.
   */
  private suspend fun <T> deleteRequest(
    account: SpaceportAccount,
    url: String,
    query: Map<String, String>,
    serializer: KSerializer<T>
  ): Result<T> = request(account, url, deleteRequest(query))
    .mapCatching { responseBody -> decodeResponse(responseBody, serializer) }
  
  /**
   * Core request method that handles OAuth token fetching and download manager session.
   */
  internal suspend fun request(
    account: SpaceportAccount,
    url: String,
    block: suspend (token: OAuthToken, url: String) -> Pair<DownloadResult, ByteArray>
  ): Result<ByteArray> = try {
    // Everything runs inside withSession, so block finds its DownloadSession in the coroutine
    // context.
    // fetchData resolves the URL against the account's instance, fetches the token, retries once
    // on 401 and turns a failed download into an exception.
    Result.success(downloadManager.withSession { fetchData(account, url, block) })
  } catch (e: CancellationException) {
    // Cancellation is rethrown so that cancelling the calling coroutine still stops it, instead of
    // being reported as an ordinary failed Result.
    throw e
  } catch (e: Throwable) {
    // Every other Throwable becomes a failure. This includes token errors raised by withToken and
    // session errors from requireSession, so callers handle all of them through one Result.
    Result.failure(e)
  }
  
  /**
   * Fetches a token for the account and runs [block] with it.
   * A [LoginException] while fetching the token logs the account out.
   */
  internal suspend fun <T> withToken(
    account: SpaceportAccount,
    forceRefresh: Boolean = false,
    block: suspend (token: OAuthToken) -> T
  ): T {
    // Checking for the session first makes a call outside withSession fail with
    // IllegalStateException before any token is requested or any logout can happen.
    requireSession()
    val token = try {
      // forceRefresh is passed straight to the auth manager. With the default false, a cached
      // token may be returned.
      authManager.getToken(account.id, forceRefresh)
    } catch (e: Throwable) {
      // Cancellation is neither logged nor treated as a login problem, so cancelling a request
      // never logs the account out.
      if (e !is CancellationException) {
        if (e is LoginException) {
          logger.info { "Failed to get token for ${account.id} - logging out\n${e::class.java.name}: ${e.message}" }
          // After logout the exception is still rethrown, so the caller sees the failure and the
          // account also ends up signed out. Other errors leave the account signed in and are only
          // logged at warning level.
          authManager.logout(account.id)
        } else {
          logger.warn(e) { "Failed to get token for ${account.id}" }
        }
      }
      throw e
    }
    // block runs outside the try, so exceptions from the request itself never trigger logout here.
    // They propagate unchanged to the caller.
    return block(token)
  }
  
  private suspend fun requireSession() {
    // The session is looked up by its context key. A null lookup throws IllegalStateException with
    // this message.
    checkNotNull(coroutineContext[DownloadSession.Key]) { "No DownloadSession in context" }
  }
}
