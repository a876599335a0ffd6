/*
 * Reads launch options from the raw argument array. Boolean switches are true when their flag
 * appears anywhere in it. Valued options take the element right after the first occurrence of
 * their flag, optionally converted. Every property is a getter, so it rescans the array on each
 * access and nothing is cached. Some options derive from others: debug follows from trace, and
 * minimize from a complete enterprise auth request.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import com.jetbrains.toolbox.settings.GraphicsApi
import okio.Path
import okio.Path.Companion.toPath

class CommandLine(override val arguments: Array<String>) : ApplicationStartInfo {
    override val isTrace get() = arguments.contains("--trace")
    override val isDebug get() = isTrace || arguments.contains("--debug")
    val isMinimize get() = arguments.contains("--minimize") || enterpriseAuthRequest != null
    val isUpdateFailed get() = arguments.contains("--update-failed")
    val isUninstallMode get() = arguments.contains("--uninstall")
    val isInstallMode get() = arguments.contains("--install")
    val isIntegrateIntoSystem get() = arguments.contains("--integrate-into-system")
    val installTarget: Path? get() = getArgumentValue(arguments, "--install-target")?.nullIfBlank?.toPath()
    val installSource: Path? get() = getArgumentValue(arguments, "--install-source")?.nullIfBlank?.toPath()
    /**
     * No flag, or the flag as the last element, gives 0; a following value that is not a whole
     * number makes toLong throw NumberFormatException.
     */
    val waitForPid get() = getArgumentValue(arguments, "--wait-for-pid") { it.toLong() } ?: 0L
    val isSelfCheck get() = arguments.contains("--self-check")
    val installCommand get() = getArgumentValue(arguments, "--install-command")
    val euaVersionAccepted get() = getArgumentValue(arguments, "--eua-version-accepted") { BuildNumber(it) }
    val isOnboardingFinished get() = arguments.contains("--onboarding-finished")
    val copySettingsToDev get() = arguments.contains("--copy-settings-to-dev")
    val isStatisticsAllowed get() = arguments.contains("--statistics-allowed")
    /**
     * String.toBoolean gives true only for "true" in any letter case, so any other value yields
     * false, while a missing value yields null.
     */
    val autoUpdate get() = getArgumentValue(arguments, "--auto-update") { it.toBoolean() }
    val disableStdioLogging get() = arguments.contains("--disable-stdio-logging")
    /**
     * All three valued flags must be present or the result is null; the require-new switch is
     * optional and only sets a boolean.
     */
    val enterpriseAuthRequest get(): EnterpriseIntelliJAuthRequest? {
        val callbackUrl = getArgumentValue(arguments, "--enterprise-auth-callback") ?: return null
        val callbackToken = getArgumentValue(arguments, "--enterprise-auth-callback-token") ?: return null
        val token = getArgumentValue(arguments, "--enterprise-auth-token") ?: return null
        val requireNew = arguments.contains("--enterprise-require-new-token")
        return EnterpriseIntelliJAuthRequest(token, callbackUrl, callbackToken, requireNew)
    }
    val gateway get() = arguments.contains("--enable-gateway")
    val graphicsApi get() = getArgumentValue(arguments, "--graphics-api") { findGraphicsApi(it) }

    private fun getArgumentValue(arguments: Array<String>, arg: String): String? =
        getArgumentValue(arguments, arg) { it }

    private fun <T> getArgumentValue(arguments: Array<String>, arg: String, convert: (String) -> T): T? {
        val idx = arguments.indexOf(arg)
        // The value is the next element whatever it holds, even another flag. For
        // ["--wait-for-pid", "42"], idx is 0 and 0 < 1, so "42" is converted; for
        // ["--wait-for-pid"] alone, 0 < 0 fails and null is returned.
        return if (0 <= idx && idx < arguments.size - 1) convert(arguments[idx + 1]) else null
    }

    override fun toString() = arguments.contentToString()

    /**
     * Matches case-insensitively against GraphicsApi.AVAILABLE; an unknown name prints the valid
     * names to stdout and yields null, so the option counts as absent.
     */
    private fun findGraphicsApi(name: String?): GraphicsApi? {
        val res = GraphicsApi.AVAILABLE.firstOrNull { it.name.lowercase() == name?.lowercase() }
        if (name != null && res == null) {
            println("Ignoring invalid --graphics-api value: $name")
            println("Valid values are:")
            for (api in GraphicsApi.AVAILABLE) {
                println("  ${api.name}")
            }
        }
        return res
    }
}
