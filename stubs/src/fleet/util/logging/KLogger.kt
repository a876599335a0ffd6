/* Stand-in for the kernel library's logging facade (no registry serves it): a logger over slf4j. */
package fleet.util.logging

import kotlin.reflect.KClass

class JVMLogger(val logger: org.slf4j.Logger)

class KLogger(val jvmLogger: JVMLogger)

interface KLoggerFactory {
  fun logger(owner: KClass<*>): KLogger
}
