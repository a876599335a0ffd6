/*
 * Provides user, machine and device identifiers, keeping generated ones in Java preferences so
 * that later calls return the same value. A device id is a six-digit day-month-year prefix, then
 * one platform digit, then a random UUID. A stored device id that fails the format check is
 * replaced by a newly generated one.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.client.id.MachineIdGenerator
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.JavaPreferences
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import java.util.UUID

fun userIdOnMachine() = JavaPreferences.read("", "user_id_on_machine") ?: run {
  val newId = UUID.randomUUID().toString()
  JavaPreferences.write("", "user_id_on_machine", newId)
  newId
}

fun machineId(): String = MachineIdGenerator.getAnonymizedMachineId("TB", "") ?: "unknown"

fun deviceId(): String {
  // A missing or malformed stored value leads to a new id, which overwrites the old one.
  return JavaPreferences.read("", "device_id")?.takeIf { deviceIdIsValid(it) } ?: generateDeviceId()
}

private fun deviceIdIsValid(deviceId: String): Boolean {
  // check date and identifier
  val dateFormat = """[0-9]{7}[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}""".toRegex()
  return deviceId.matches(dateFormat)
}

private fun generateDeviceId(): String {
  // use DDMMYY format
  val datePrefix = DateTimeFormatter.ofPattern("ddMMyy", Locale.US).withDecimalStyle(DecimalStyle.STANDARD)
    .format(LocalDate.now())
    .takeIf { it.matches("""[0-9]{6}""".toRegex()) } ?: "000000"
  // The single platform digit follows the six date digits, which is why the check expects seven
  // leading digits.
  val platformNumber = when (OS.type) {
    OS.Type.Windows -> 1
    OS.Type.Mac -> 2
    OS.Type.Linux -> 3
  }
  val newId = "${datePrefix}${platformNumber}${UUID.randomUUID()}"
  JavaPreferences.write("", "device_id", newId)

  return newId
}
