/* Stand-in for the kernel library's unique id (no registry serves it). */
package fleet.util

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class UID(val id: String) {
  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}
