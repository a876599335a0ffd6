package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IdeConnectionHelper(
    private val ideManager: ClientHelper,
    private val pluginScope: CoroutineScope
) {

    companion object {
        /**
         * JetBrains Client should not be used for non-IJ IDE
         */
        private val NotIJIde = setOf("VSCode")

        /**
         * Build the IDE hint from the toolbox id (dashes removed) and the build
         */
        fun getProductCode(toolboxId: String, build: String): String =
            toolboxId.replace("-", "") + "-" + build
    }

    /**
     * Connect to the IDE described by [toolboxId] and [ideBuild]. Blank ids and non-IJ IDEs like VSCode are skipped
     */
    fun connectToIde(devEnvId: String, toolboxId: String, ideBuild: String) {
        // Match is exact and case-sensitive; only the string "VSCode" is skipped.
        if (toolboxId.isBlank() || toolboxId in NotIJIde)
            return
        // For example, toolboxId "a-b" with build "123.4" gives "ab-123.4".
        val productCode = getProductCode(toolboxId, ideBuild)
        // prepareClient runs in pluginScope without being awaited, so connectToIde below may start
        // before client preparation finishes.
        pluginScope.launch {
            ideManager.prepareClient(devEnvId, productCode)
        }
        ideManager.connectToIde(environmentId = devEnvId, productCode, null)
    }
}
