/*
 * Models per-user parameters as one serializable sealed hierarchy: an environment variable keyed
 * by name, or a file keyed by path. The label extension reduces either kind to that key.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed and serializable, a decoder picks the subclass whose SerialName matches the stored
 * type discriminator.
 */
@Serializable
sealed class PersonalParameter {

    /**
     * Both subclasses default this to true, so a parameter is required unless the data says
     * otherwise.
     */
    abstract val required: Boolean
    abstract val description: String?
    abstract val lastValueId: String?

    @Serializable
    @SerialName("TemplateFilledPersonalParameter.EnvVarParameter")
    data class EnvVarParameter(
        override val required: Boolean = true,
        val name: String,
        override val description: String? = null,
        override val lastValueId: String? = null
    ) : PersonalParameter()

    @Serializable
    @SerialName("TemplateFilledPersonalParameter.FileParameter")
    data class FileParameter(
        override val required: Boolean = true,
        val path: String,
        override val description: String? = null,
        override val lastValueId: String? = null
    ) : PersonalParameter()
}

/**
 * The name a parameter is shown and tracked under: the variable's name or the file's path.
 */
internal fun PersonalParameter.label(): String = when (this) {
    is PersonalParameter.EnvVarParameter -> name
    is PersonalParameter.FileParameter -> path
}
