/*
 * Tracks whether one Datalore service is connected by keeping a flag in persisted storage and an
 * in-memory instance in step with it. Observers see this as a list holding zero or one instance.
 * Connecting sets the flag, creates the instance and opens the product page in a browser;
 * disconnecting clears both.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.settings.StorageManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

internal class DataloreServiceGeneratorImpl(
    private val storageManager: StorageManager,
    private val urlHandler: UrlHandler,
) : ServiceGeneratorImpl<DataloreServiceInstance>(
    id = "Datalore",
    allowsMultipleInstances = false,
) {

    /**
     * Seeded from the stored flag, so a connection made in an earlier run is restored at
     * construction; null means not connected.
     */
    private val _instance = MutableStateFlow(
        if (storageManager.storage.value.dataloreConnected) DataloreServiceInstance(this) else null
    )

    /**
     * listOfNotNull maps null to an empty list and an instance to a one-element list.
     */
    override val serviceInstances: StateFlow<List<DataloreServiceInstance>> = _instance.mapState { listOfNotNull(it) }

    override suspend fun connect(config: ServiceConfig) {
        (config as? DataloreServiceConfig) ?: return

        storageManager.storage.update { it.copy(dataloreConnected = true) }
        _instance.value = DataloreServiceInstance(this)
        urlHandler.openUrl(PRODUCT_URL)
    }

    /**
     * instanceId is not read; the single instance, if any, is always removed.
     */
    override suspend fun disconnect(instanceId: String) {
        storageManager.storage.update { it.copy(dataloreConnected = false) }
        _instance.value = null
    }

    override val requiresLogin: Boolean
        get() = false

    companion object {
        private const val PRODUCT_URL = "https://www.vendor.example/datalore?utm_source=product&utm_medium=link&utm_campaign=TBA"
    }
}
