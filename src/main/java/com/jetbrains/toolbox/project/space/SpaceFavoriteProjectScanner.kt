package com.jetbrains.toolbox.project.space

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.manager.space.SpaceProjects
import com.jetbrains.toolbox.manager.space.SpaceRepoUrls
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.SpaceFavoriteProjectSource
import com.jetbrains.toolbox.project.SpaceRepository
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class SpaceFavoriteProjectScanner(private val spaceAccountProvider: SpaceAccountProvider) {

    /**
     * The dollar sign is escaped so "$fields" stays literal in the query instead of being
     * interpolated; only starred projects with repo ids and names are requested.
     */
    private val projectsUrl = "/api/http/projects?starred=true&\$fields=data(id,name,repos(id,name)),next,totalCount"

    suspend fun scan(account: SpaceAccount): Collection<DetectedProject> {
        return try {
            doScan(account)
        } catch (e: Exception) {
            // Rethrows if the coroutine was cancelled, so cancellation is not swallowed into an
            // empty result.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Couldn't obtain favorite Space repositories for account ${account.fullName} / ${account.domain}")
            emptyList()
        }
    }

    private fun repoUrl(project: String, repository: String) = "/api/http/projects/$project/repositories/$repository/url"

    private suspend fun getSshCloneUrl(account: SpaceAccount, repoUrl: String): String?  {
            // The auth header is looked up again for every repository URL request.
            val spaceRepoUrls: SpaceRepoUrls? = getSpaceData(repoUrl, SpaceRepoUrls.serializer(), spaceAccountProvider.getAuth(account.id).header)
            return spaceRepoUrls?.sshUrl
    }

    private suspend fun doScan(account: SpaceAccount) : List<DetectedProject> {
        val header = spaceAccountProvider.getAuth(account.id).header

        val instanceUrl = account.instanceUrl
        val projects: SpaceProjects? = getSpaceData(instanceUrl + projectsUrl, SpaceProjects.serializer(), header)

        // A null response yields no projects; each repository then costs one more request, made
        // one after another.
        return (projects?.data ?: emptyList()).flatMap { space ->
            space.repos.mapNotNull {
                val url = instanceUrl + repoUrl(space.id, it.name)
                val sshUrl = getSshCloneUrl(account, url)
                // Repositories without an SSH URL are skipped.
                if (sshUrl == null) {
                    null
                } else {
                    // A repository whose SSH URL does not parse as a URI is dropped rather than
                    // failing the scan.
                    DetectedProject(SpaceRepository(it.name, IconSet.EMPTY, sshUrl.toUriOrNull() ?: return@mapNotNull null, space.name, account.domain),
                        setOf(SpaceFavoriteProjectSource(account.id, account.instanceUrl)))
                }
            }
        }
    }
}
