/*
 * Extends the generic registry contract with the two named pack ids.
 */
package com.jetbrains.toolbox.tools.model.subscription

interface SubscriptionRegistry : Registry<SubscriptionId> {
  val APP: SubscriptionId
  val DUL: SubscriptionId
}
