/*
 * Exposes the request handlers registered in Koin as station endpoints, each named by its string
 * qualifier. The endpoint list is built from Koin's instance registry on first request. Handler
 * lookups check a concurrent cache first and fall back to resolving a named Koin instance. Socket
 * addresses come from StationConstants.
 */
package com.jetbrains.toolbox.station.comms

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.utils.StationConstants
import java.net.UnixDomainSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.tinylog.kotlin.Logger

class ToolboxServicesHostApplication : ServicesServerHostApplication, KoinComponent {

	private val koin = getKoin()
	private val handlers = ConcurrentHashMap<String, StationServiceRequestHandler<*, *>>()
	/**
	 * Computed once on the first getKnownEndpoints call and never refreshed, so handlers
	 * registered later are not listed.
	 */
	private val computedKnownEndpoints by lazy {
		buildList {
			val observedServices = HashSet<KClass<*>>()
			koin.instanceRegistry.instances.forEach {
				val bean = it.value.beanDefinition
				val type = bean.primaryType
				if (observedServices.add(type)) { // avoid duplicates
					if (bean.hasType(StationServiceRequestHandler::class)) {
						val key = bean.qualifier
						// Handlers with no qualifier or a non-string qualifier are skipped,
						// because only a string value can name an endpoint.
						if (key is StringQualifier) {
							add(key.value)
						}
					}
				}
			}
		}.also {
			Logger.info("Computed known station endpoint list: [${it.joinToString()}]")
		}
	}

	override fun getKnownEndpoints(): List<String> = computedKnownEndpoints

	override fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>? {
		// Only found handlers are cached, so an unknown endpoint is looked up in Koin again on
		// every call.
		val handler = handlers[endpoint] ?: getServiceForEndpointImpl(endpoint)?.also { handlers[endpoint] = it }
		Logger.info("Handler for $endpoint: $handler")
		return handler
	}

	fun getServiceForEndpointImpl(endpoint: String): StationServiceRequestHandler<*, *>? {
		return koin.getOrNull<StationServiceRequestHandler<*, *>>(named(endpoint))?.also {
			// This check runs only when JVM assertions are enabled.
			assert(it.metaInfo.endpoint == endpoint)
		}
	}

	override fun getBindAddress(): UnixDomainSocketAddress = StationConstants.stationAddress

	override fun getAdditionalLinkAddress(): UnixDomainSocketAddress? = StationConstants.getAdditionalLinkAddress()
}
