/*
 * Singleton config with no members, passed as a ServiceConfig when connecting.
 */
package com.jetbrains.toolbox.datamodel

object DataloreServiceConfig : ServiceConfig
