package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums

import kotlinx.serialization.Serializable

/**
 * This class is used to display Snackbar notifications.
 *
 * @param header title of the notification.
 * @param body content of the notification.
 * @param actionLabel label for single action button.
 * @param dismissLabel label for dismiss action button.
 * @param competing whether to wait for other notifications to dismiss before showing
 * @param notificationType used for FUS event
 * @param id a unique id of the notification
 * @param duration how long the message is displayed
 */
@Serializable
data class SnackbarInfo(
  val header: String,
  val body: String,
  val actionLabel: String? = null,
  val dismissLabel: String? = null,
  val competing: Boolean = false,
  val notificationType: FusEnums.NotificationType? = null,
  val duration: InAppNotificationDuration = InAppNotificationDuration.Indefinite,
  val id: String) {

  /**
   * Header and body joined into a single string.
   */
  val legacyMessage = Strings.join(header, body)!!

  /**
   * Action and dismiss labels joined into a single string.
   */
  val legacyActionLabel: String? = Strings.join(actionLabel, dismissLabel)
}
