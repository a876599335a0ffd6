package com.jetbrains.toolbox

/** An address that the user typed and that does not lead where it should; [message] says why. */
class InvalidUrlException(message: String) : Exception(message)
