/*
 * Turns the starred projects of a Space account into detected projects, one for each repository
 * that has an SSH clone address. scan wraps doScan so that any failure is logged and yields an
 * empty list, while cancellation still propagates. doScan fetches the project list once, then
 * makes one getSpaceData request per repository to resolve its SSH URL, so the number of requests
 * grows with the number of repositories. getSpaceData is the shared fetch-and-decode step and
 * returns null instead of throwing.
 */
@file:JvmName("SpaceFavoriteProjectScannerKt")

package com.jetbrains.toolbox.project.space

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.manager.space.SpaceProjects
import com.jetbrains.toolbox.manager.space.SpaceRepoUrls
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.SpaceFavoriteProjectSource
import com.jetbrains.toolbox.project.SpaceRepository
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.KSerializer
import org.tinylog.kotlin.Logger

class SpaceFavoriteProjectScanner(private val spaceAccountProvider: SpaceAccountProvider) {

    private val projectsUrl = "/api/http/projects?starred=true&\$fields=data(id,name,repos(id,name)),next,totalCount"

    suspend fun scan(account: SpaceAccount): Collection<DetectedProject> {
        return try {
            doScan(account)
        } catch (e: Exception) {
            // Throws again if the coroutine was cancelled, so a cancellation is not turned into an
            // empty result.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Couldn't obtain favorite Space repositories for account ${account.fullName} / ${account.domain}")
            emptyList()
        }
    }

    /**
     * A relative path; doScan puts the account's instance URL in front of it.
     */
    private fun repoUrl(project: String, repository: String) = "/api/http/projects/$project/repositories/$repository/url"

    private suspend fun getSshCloneUrl(account: SpaceAccount, repoUrl: String): String?  {
            // The auth header is fetched again for each repository; null comes back when the fetch
            // or the decoding fails.
            val spaceRepoUrls: SpaceRepoUrls? = getSpaceData(repoUrl, SpaceRepoUrls.serializer(), spaceAccountProvider.getAuth(account.id).header)
            return spaceRepoUrls?.sshUrl
    }

    private suspend fun doScan(account: SpaceAccount) : List<DetectedProject> {
        val header = spaceAccountProvider.getAuth(account.id).header

        val instanceUrl = account.instanceUrl
        val projects: SpaceProjects? = getSpaceData(instanceUrl + projectsUrl, SpaceProjects.serializer(), header)

        // A null response yields an empty list; the repositories of all projects are flattened
        // into one list.
        return (projects?.data ?: emptyList()).flatMap { space ->
            space.repos.mapNotNull {
                val url = instanceUrl + repoUrl(space.id, it.name)
                val sshUrl = getSshCloneUrl(account, url)
                if (sshUrl == null) {
                    null
                } else {
                    // A repository whose SSH URL does not parse as a URI is skipped through the
                    // labelled return.
                    DetectedProject(SpaceRepository(it.name, IconSet.EMPTY, sshUrl.toUriOrNull() ?: return@mapNotNull null, space.name, account.domain),
                        setOf(SpaceFavoriteProjectSource(account.id, account.instanceUrl)))
                }
            }
        }
    }
}

/**
 * Uses the session from the current coroutine context and decodes the body as JSON with the given
 * serializer.
 */
suspend fun <T> getSpaceData(url: String, serializer: KSerializer<T>, authorization: String): T? {
    try {
        val session = coroutineContext.session
        val (downloadResult, body) = session.getAsync(url, -1L, null, authorization)
        if (downloadResult is DownloadResult.Failed) {
            // Failed and NotConnected results are passed to errorResult together with the URL and
            // the error.
            errorResult("Failed to fetch data by url:$url, ${downloadResult.error}")
        }
        if (downloadResult is DownloadResult.NotConnected) {
            errorResult("Could not connect to $url, ${downloadResult.error}")
        }
        return jsonx.decodeFromString(serializer, body.decodeToString())
    } catch (e: Exception) {
        // Cancellation is rethrown; any other exception is only logged as a warning and becomes
        // null.
        currentCoroutineContext().ensureActive()
        Logger.warn("Failed to get data: $e")
        return null
    }
}
