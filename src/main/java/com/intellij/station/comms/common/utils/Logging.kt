/*
 * Declares an empty singleton named Logging that holds no members or state.
 */
package com.intellij.station.comms.common.utils

object Logging {

}
