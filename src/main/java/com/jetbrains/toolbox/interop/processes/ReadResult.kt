/*
 * Tells a reader loop whether a read produced new bytes or none.
 */
package com.jetbrains.toolbox.interop.processes

enum class ReadResult {
  NOT_AVAILABLE,
  NEW_DATA_ARRIVED;
}
