/*
 * Fixed service instance whose id and name are both Datalore; getDomain on its URL yields only the
 * host, without the query parameters.
 */
package com.jetbrains.toolbox.datamodel

class DataloreServiceInstance(override val parent: ServiceGenerator<DataloreServiceInstance>) : ServiceInstance {
    override val id: String = "Datalore"

    override val name: String = "Datalore"
    override val instanceUrl: String= "https://datalore.jetbrains.com/?utm_source=product&utm_medium=link&utm_campaign=TBA"
}
