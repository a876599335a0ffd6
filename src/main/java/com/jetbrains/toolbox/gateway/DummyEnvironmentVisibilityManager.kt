/*
 * Implements EnvironmentVisibilityManager as a no-op: notifications are ignored, and returned
 * handles do nothing when closed.
 */
package com.jetbrains.toolbox.gateway

class DummyEnvironmentVisibilityManager : EnvironmentVisibilityManager {
  override fun notifyVisibleStatus(devEnvironmentId: DevEnvironmentId): AutoCloseable = AutoCloseable { }
  override fun notifyEnvironmentOpened(id: DevEnvironmentId?) = Unit
  override fun notifyBackendConnection(id: DevEnvironmentId): AutoCloseable = AutoCloseable { }
}
