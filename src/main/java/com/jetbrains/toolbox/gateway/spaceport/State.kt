/*
 * Sealed state: either the Loading singleton or an Error.
 */
package com.jetbrains.toolbox.gateway.spaceport

sealed class State {
  data object Loading : State() {
    override fun toString(): String {
      return "Loading"
    }
  }

  /**
   * Not a data class, so two Errors compare by identity, not by message.
   */
  class Error(val message: String, val error: Throwable? = null) : State()
}
