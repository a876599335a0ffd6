/*
 * Checks that the favorite-project detector turns a signed-in account's starred repositories into
 * projects to clone, and drops them once the account goes. The test drives the account list
 * through a MutableStateFlow. The provider returns one fixed bearer header. The detector's
 * download manager hands out a Pages session that serves fixed JSON keyed by URL. Setting the list
 * starts a scan, whose result the test awaits on detector.state; clearing the list must then bring
 * the state back to empty.
 */
package com.jetbrains.toolbox.project.space

import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectRefreshTriggerImpl
import com.jetbrains.toolbox.project.SpaceFavoriteProjectSource
import com.jetbrains.toolbox.project.SpaceRepository
import com.jetbrains.toolbox.tools.absent
import java.net.URI
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

class SpaceFavoritesTest {
    /**
     * SupervisorJob keeps one failing child from cancelling the detector's other coroutines; stop
     * cancels the whole scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The detector is handed this scope, so cancelling it here ends the coroutines the detector
     * started and keeps them from running into the next test.
     */
    @AfterTest
    fun stop() = scope.cancel()

    /** A session that answers GETs from [pages] (by URL, when the authorization is the account's). */
    private class Pages(val pages: Map<String, String>) : AbstractCoroutineContextElement(DownloadSession.Key), DownloadSession {
        override suspend fun getAsync(
            url: String, timeout: Long, progress: ActionProgress?, authorization: String?, suppressAuthorizationError: Boolean,
        ): Pair<DownloadResult, ByteArray> {
            // A page is served only when the URL is a known key and the header is exactly the one
            // getAuth returns; any other request gets Failed with "404" and the URL plus empty
            // bytes, the same as a missing page.
            val page = pages[url]?.takeIf { authorization == "Bearer token" }
                ?: return DownloadResult.Failed("404 $url") to ByteArray(0)
            // The reported length is the string's char count, which matches the UTF-8 byte count
            // only because every page here is ASCII.
            return DownloadResult.Downloaded(null, null, null, null, "application/json", page.length.toLong()) to page.toByteArray()
        }

        // Every operation other than GET throws, so a scan that posts, deletes or builds its own
        // request fails the test.
        override suspend fun post(url: String, query: Map<String, String>, headers: Map<String, String>, noCache: Boolean) = throw UnsupportedOperationException()
        override suspend fun delete(url: String, query: Map<String, String>, headers: Map<String, String>) = throw UnsupportedOperationException()
        override suspend fun post(url: String, json: JsonObject, headers: Map<String, String>, noCache: Boolean) = throw UnsupportedOperationException()
        override val httpClient: OkHttpClient get() = throw UnsupportedOperationException()
        override suspend fun createNewRequest(url: String, authorization: String?, eTag: String?, noCache: Boolean): Request.Builder = throw UnsupportedOperationException()
    }

    @Test
    fun `a signed-in organisation's starred repositories with an SSH URL are listed as projects to clone, and go when the account does`() = runBlocking {
        val instance = "https://org.example"
        val account = SpaceAccount("Jo", "Doe", "jo", "Org", instanceUrl = instance)
        val accounts = MutableStateFlow(emptyList<SpaceAccount>())
        val provider = object : SpaceAccountProvider by absent<SpaceAccountProvider>() {
            override val accounts = accounts
            override suspend fun getAuth(accountId: String, forceRefresh: Boolean) = AuthToken("Bearer token", null, null, null)
        }
        // Repository r2 ("docs") has no URL page, so its lookup fails; the expected set below
        // leaves it out, so a repository whose URL can't be read is skipped rather than failing
        // the scan.
        val repoUrl = { project: String, repo: String -> "$instance/api/http/projects/$project/repositories/$repo/url" }
        // The web repository's page carries an unknown "extra" key and web is still expected, so
        // unknown fields must not drop a repository.
        val session = Pages(mapOf(
            "$instance/api/http/projects?starred=true&\$fields=data(id,name,repos(id,name)),next,totalCount" to """
                {"next": 0, "totalCount": 1, "data": [{"id": "p1", "name": "Backend", "repos": [
                  {"id": "r1", "name": "api"}, {"id": "r2", "name": "docs"}, {"id": "r3", "name": "web"}
                ]}]}
            """,
            repoUrl("p1", "api") to """{"httpUrl": "https://git.org.example/api.git", "sshHost": "git.org.example", "sshUrl": "ssh://git@git.org.example/api.git"}""",
            repoUrl("p1", "web") to """{"httpUrl": "https://git.org.example/web.git", "sshHost": "git.org.example", "sshUrl": "ssh://git@git.org.example/web.git", "extra": 1}""",
        ))
        // The scanner and the detector share one provider, so both see the same accounts and the
        // same token.
        val detector = SpaceFavoriteProjectDetector(
            SpaceFavoriteProjectScanner(provider),
            provider,
            ProjectRefreshTriggerImpl(),
            object : DownloadManager by absent<DownloadManager>() {
                override suspend fun createSession(): DownloadSession = session
            },
            scope,
        )

        // Publishing one account is what starts the scan.
        accounts.value = listOf(account)
        // Waits for the first non-empty state; if none arrives within 10 seconds, withTimeout
        // throws and the test fails.
        val found = withTimeout(10.seconds) { detector.state.first { it.isNotEmpty() } }
        // Each URI is taken from sshUrl, not httpUrl, with project name "Backend" and host
        // "org.example" from the instance URL.
        assertEquals(
            setOf(
                SpaceRepository("api", IconSet.EMPTY, URI("ssh://git@git.org.example/api.git"), "Backend", "org.example"),
                SpaceRepository("web", IconSet.EMPTY, URI("ssh://git@git.org.example/web.git"), "Backend", "org.example"),
            ),
            found.map { it.project }.toSet(),
        )
        assertEquals(setOf(SpaceFavoriteProjectSource("jo@org.example", instance)), found.flatMap { it.source }.toSet())

        // An empty account list must empty the detector's state; the test waits up to 10 seconds
        // for that.
        accounts.value = emptyList()
        assertEquals(emptyList(), withTimeout(10.seconds) { detector.state.first { it.isEmpty() } }.toList())
    }
}
