package com.jetbrains.toolbox

import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.manager.EndUserAgreementManager

/**
 * The agreement's acceptance lives in the user's Java preferences, under the config's key, as the
 * version accepted last; the agreement counts as accepted while one is stored. The text is the
 * config's resource file.
 */
class EndUserAgreementManagerImpl(
    private val euaConfig: EuaConfig,
    private val preferences: JavaPreferences,
) : EndUserAgreementManager {
    override var lastAccepted: String
        get() = preferences.read(PREFERENCES_PATH, euaConfig.javaPrefsKeyName).orEmpty()
        set(value) = preferences.write(PREFERENCES_PATH, euaConfig.javaPrefsKeyName, value)

    /**
     * Accepting records the running build's version; declining forgets the stored one.
     */
    override var accepted: Boolean
        get() = lastAccepted.isNotEmpty()
        set(value) {
            if (value) lastAccepted = Build.buildNumber.toString()
            else preferences.remove(PREFERENCES_PATH, euaConfig.javaPrefsKeyName)
        }

    override val euaText: String by lazy {
        EndUserAgreementManagerImpl::class.java.getResource("/${euaConfig.fileName}")?.readText().orEmpty()
    }

    private companion object {
        const val PREFERENCES_PATH = "toolbox"
    }
}
