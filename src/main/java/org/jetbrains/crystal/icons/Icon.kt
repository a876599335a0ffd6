/*
 * Declares an empty singleton object with no state or members.
 */
package org.jetbrains.crystal.icons

object Icon
