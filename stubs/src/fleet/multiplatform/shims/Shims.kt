/* Stand-in for the kernel library's multiplatform shims (no registry serves it): the JVM's own classes. */
package fleet.multiplatform.shims

typealias ConcurrentHashMap<K, V> = java.util.concurrent.ConcurrentHashMap<K, V>
