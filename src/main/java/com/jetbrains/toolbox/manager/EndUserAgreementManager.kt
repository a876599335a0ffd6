/*
 * Agreement state: a mutable accepted flag and last-accepted string, plus read-only text.
 */
package com.jetbrains.toolbox.manager

interface EndUserAgreementManager {
    var accepted: Boolean
    var lastAccepted: String
    val euaText: String
}
