package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

// First cut so that the whole tree compiles far enough to list its errors: the tools part fills in its fields.
@Serializable
data class Service(val id: String = "")
