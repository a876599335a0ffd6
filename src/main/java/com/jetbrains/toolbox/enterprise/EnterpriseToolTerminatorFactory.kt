/*
 * Builds an EnterpriseToolTerminator from a given EnterpriseToolUpdates value.
 */
package com.jetbrains.toolbox.enterprise

interface EnterpriseToolTerminatorFactory {
  fun createToolTerminator(updates: EnterpriseToolUpdates): EnterpriseToolTerminator
}
