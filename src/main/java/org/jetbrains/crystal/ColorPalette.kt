package org.jetbrains.crystal

import kotlin.math.absoluteValue
import org.jetbrains.crystal.theme.ThemeColor

interface ColorPalette {
  val gradients: List<Pair<ThemeColor, ThemeColor>>

  fun gradient(seed: String?): Pair<ThemeColor, ThemeColor> =
    select(gradients, seed)

  companion object {
    // storage must not be empty, or indexing throws. A null seed picks the first entry, and equal
    // seeds pick the same entry.
    fun <T> select(storage: List<T>, seed: String?): T =
      when {
        seed != null -> {
          // Taking the remainder first keeps the index non-negative even for Int.MIN_VALUE hashes
          val index = (seed.hashCode() % storage.size).absoluteValue
          storage[index]
        }
        else -> storage[0]
      }
  }
}
