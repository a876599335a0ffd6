/*
 * Declares an empty singleton object that has no members.
 */
package com.jetbrains.toolbox.accounts.jba

object JBAConstants
