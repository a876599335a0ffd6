/*
 * Models a serializable channel extension that is tagged windowsToolRegistration in polymorphic
 * JSON and holds an uninstall ID, a managed flag and an optional uninstall string; equality,
 * hashing and toString all use these three fields.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * When absent from JSON, the managed flag defaults to true; the uninstall string may also be read
 * from the key uninstallerExecutable.
 */
@Serializable
@SerialName("windowsToolRegistration")
public class WindowsRegistrationChannelExtension(
    val uninstallId: String,
    val managedByToolbox: Boolean = true,
    @JsonNames("uninstallerExecutable")
    val uninstallString: String? = null,
) : ChannelExtension {
    override fun toString(): String =
        "WindowsRegistrationChannelExtension(uninstallId=$uninstallId, managedByToolbox=$managedByToolbox, uninstallString=$uninstallString)"

    override fun hashCode(): Int {
        var result = uninstallId.hashCode()
        result = result * 31 + managedByToolbox.hashCode()
        // A null uninstall string adds 0, which keeps hashing consistent with equals treating two
        // nulls as equal.
        result = result * 31 + (uninstallString?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WindowsRegistrationChannelExtension) return false
        if (uninstallId != other.uninstallId) return false
        if (managedByToolbox != other.managedByToolbox) return false
        if (uninstallString != other.uninstallString) return false
        return true
    }
}
