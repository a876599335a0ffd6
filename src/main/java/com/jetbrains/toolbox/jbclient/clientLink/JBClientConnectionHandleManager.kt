package com.jetbrains.toolbox.jbclient.clientLink

interface JBClientConnectionHandleManager {
  fun createConnectionHandle(info: JBClientCreationInfo): JBClientConnectionHandle
  /**
   * A null uid, or one never registered or already closed, gives null.
   */
  fun getConnectionHandle(uid: String?): JBClientConnectionHandle?

  /**
   * @return client handle whose join link has the matching [fingerprint], no specific order is guaranteed
   */
  fun findConnectionByFingerprint(fingerprint: String?): JBClientConnectionHandle?
}
