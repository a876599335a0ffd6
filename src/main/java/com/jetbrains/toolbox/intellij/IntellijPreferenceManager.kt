/*
 * Holds the IntelliJ UI region as a StateFlow backed by Java preferences, and writes or removes
 * the encoded user id and id token entries. An update sets the flow at once under the instance
 * lock and persists the value on the supplied coroutine scope. A refresh reads preferences
 * asynchronously and publishes the result only if no update happened in the meantime. Construction
 * starts one refresh, so the flow begins at NOT_SPECIFIED until that read completes.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.i18n.UIRegion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class IntellijPreferenceManager(
    private val coroutineScope: CoroutineScope,
) {

    private val _region = MutableStateFlow(UIRegion.NOT_SPECIFIED)
    val region: StateFlow<UIRegion> = _region.asStateFlow()

    /**
     * Guarded by the instance lock and bumped by every update. For example, a refresh captures 0,
     * then updateRegion raises it to 1, so the refresh's later read sees a mismatch and is
     * discarded rather than overwriting the newer region.
     */
    private var regionVersion = 0

    init {
        doRefreshRegion()
    }

    /**
     * The same two keys are deleted together by removeIntelliJUserId.
     */
    fun setIntelliJUserId(accountUid: String, idToken: String) {
        JavaPreferences.writeEncodedJavaPreference(JavaPreferences.getUserIdKeyName(), accountUid)
        JavaPreferences.writeEncodedJavaPreference(JavaPreferences.getIdTokenKeyName(), idToken)
    }

    fun removeIntelliJUserId() {
        JavaPreferences.removeEncodedJavaPreference(JavaPreferences.getUserIdKeyName())
        JavaPreferences.removeEncodedJavaPreference(JavaPreferences.getIdTokenKeyName())
    }

    fun updateRegion(region: UIRegion) {
        synchronized(this) {
            regionVersion++
            _region.value = region
        }
        // The flow already shows the new region before this write is persisted.
        coroutineScope.launch {
            writeRegion(region)
        }
    }

    fun refreshRegion() {
        doRefreshRegion()
    }

    private fun doRefreshRegion() {
        val versionAtStart = synchronized(this) { regionVersion }
        coroutineScope.launch {
            val stored = readRegion()
            // The lock is taken on the manager explicitly because a bare this inside launch refers
            // to the coroutine scope.
            synchronized(this@IntellijPreferenceManager) {
                if (regionVersion == versionAtStart) {
                    _region.value = stored
                }
            }
        }
    }

    private fun readRegion(): UIRegion {
        val code = JavaPreferences.read(path = "region", key = "code")
        return UIRegion.fromCode(code)
    }

    private fun writeRegion(region: UIRegion) {
        // NOT_SPECIFIED is persisted by removing the key rather than by storing a code.
        if (region == UIRegion.NOT_SPECIFIED) {
            JavaPreferences.remove(
                path = "region",
                key = "code",
            )
        } else {
            JavaPreferences.write(
                path = "region",
                key = "code",
                value = region.regionCode,
            )
        }
    }
}
