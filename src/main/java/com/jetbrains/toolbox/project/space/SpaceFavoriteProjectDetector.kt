/*
 * Tracks favorite projects per account, filled in by the scanner, and exposes them all merged into
 * one set. Two coroutines started in init feed the per-account map: one reacts when the set of
 * account ids changes, dropping removed accounts and scanning added ones; the other rescans every
 * current account on each refresh event. Scans run in parallel inside a download session, and each
 * result either replaces or removes that account's entry.
 */
package com.jetbrains.toolbox.project.space

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

internal class SpaceFavoriteProjectDetector(
    private val spaceFavoriteProjectScanner: SpaceFavoriteProjectScanner,
    spaceAccountProvider: SpaceAccountProvider,
    projectRefreshTrigger: ProjectRefreshTrigger,
    downloadManager: DownloadManager,
    coroutineScope: CoroutineScope,
) : ProjectDetector {
    /**
     * Keyed by account id; an entry exists only while that account's last scan found at least one
     * project.
     */
    private val _state = MutableStateFlow(emptyMap<String, Collection<DetectedProject>>())

    override val state: StateFlow<Collection<DetectedProject>> =
        _state.mapState {
            it.values.flatten().toSet()
        }

    init {
        // Undispatched start runs this block in the constructing thread up to its first
        // suspension.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            spaceAccountProvider.accounts.onChange(emptyList()) { prev, new ->
                // we will ignore order of the accounts
                val pSet = prev.map { it.id }.toSet()
                val nSet = new.map { it.id }.toSet()

                // Comparing id sets means reordering alone triggers nothing, e.g. [a, b] to [b, a]
                // gives equal sets.
                if (pSet != nSet) {
                    val removedAccounts = pSet - nSet
                    val newAccounts = (nSet - pSet).mapNotNull { accountId ->
                        new.find {
                            it.id == accountId
                        }
                    }

                    removedAccounts.forEach { removeProjects(it) }

                    withContext(downloadManager.createSession()) {
                        // Waits for all the launched scans before the download session context is
                        // left.
                        coroutineScope {
                            newAccounts.forEach { spaceAccount ->
                                launch {
                                    scan(spaceAccount)
                                }
                            }
                        }
                    }
                }
            }
        }

        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // collectLatest cancels a rescan still in progress when a newer refresh event arrives.
            projectRefreshTrigger.events.collectLatest {
                withContext(downloadManager.createSession()) {
                    coroutineScope {
                        spaceAccountProvider.accounts.value.forEach { spaceAccount ->
                            launch {
                                scan(spaceAccount)
                            }
                        }
                    }
                }
            }
        }
    }

    internal suspend fun scan(account: SpaceAccount) {
        val detectedProjects = spaceFavoriteProjectScanner.scan(account)
        // An empty result drops the key instead of storing an empty collection.
        if (detectedProjects.isNotEmpty())
            setProjects(account.id, detectedProjects)
        else
            removeProjects(account.id)
    }

    private fun setProjects(accountId: String, projects: Collection<DetectedProject>) =
        _state.update {
            it + (accountId to projects)
        }

    internal fun removeProjects(accountId: String) =
        _state.update { map ->
            map - accountId
        }
}
