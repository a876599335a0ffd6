/*
 * Models the personal parameters a template can ask for, either an environment variable by name or
 * a file by path, serialized polymorphically with kotlinx.serialization.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class TemplatePersonalParameter() {
    abstract val required: Boolean
    abstract val description: String?

    @Serializable
    @SerialName("DevConfigurationPersonalParameter.EnvVarParameter")
    data class EnvVarParameter(
        override val required: Boolean = true,
        val name: String,
        override val description: String? = null,
    ) : TemplatePersonalParameter()

    /**
     * Each SerialName becomes the type discriminator value in the serialized form, so renaming it
     * changes the encoded data. Omitted required fields decode as true.
     */
    @Serializable
    @SerialName("DevConfigurationPersonalParameter.FileParameter")
    data class FileParameter(
        override val required: Boolean = true,
        val path: String,
        override val description: String? = null,
    ) : TemplatePersonalParameter()
}
