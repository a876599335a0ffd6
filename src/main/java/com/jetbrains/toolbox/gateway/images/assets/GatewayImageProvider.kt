/*
 * Answers image requests for the gateway's own key group. A fixed set of keys maps to vector icons
 * compiled into the code. Every other key of the group is loaded as a resource through the reader,
 * with the dark flag passed along so the resource loader can pick a variant. Keys of any other
 * group get null, which leaves them to another provider.
 */
package com.jetbrains.toolbox.gateway.images.assets

import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage
import com.jetbrains.toolbox.platform.ui.images.sourceImage
import com.jetbrains.toolbox.ui.icons.Gateway
import com.jetbrains.toolbox.ui.icons.gateway.Burger
import com.jetbrains.toolbox.ui.icons.gateway.Checkmark
import com.jetbrains.toolbox.ui.icons.gateway.ChevronDown

/**
 * The images of [GatewayImageKeys]: the drawn [Gateway] vectors, the others read from under
 * "gateway/" by the key's short name.
 */
class GatewayImageProvider : ImageProvider {
    /**
     * Created once per provider and shared by every resource lookup; resource names are resolved
     * under the "gateway/" prefix.
     */
    private val reader: ResourceReader = jvmResourceReader("gateway/")

    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? =
        if (!key.isQualifiedBy(GatewayImageKeys::class)) null else when (key) {
            GatewayImageKeys.aiAssistant -> Gateway.AiAssistant.sourceImage()
            GatewayImageKeys.burger -> Gateway.Burger.sourceImage()
            GatewayImageKeys.checkmark -> Gateway.Checkmark.sourceImage()
            GatewayImageKeys.chevronDown -> Gateway.ChevronDown.sourceImage()
            GatewayImageKeys.downloadLocally -> Gateway.DownloadLocally.sourceImage()
            GatewayImageKeys.error -> Gateway.Error.sourceImage()
            GatewayImageKeys.expand -> Gateway.Expand.sourceImage()
            GatewayImageKeys.warning -> Gateway.Warning.sourceImage()
            else -> resourceImage(reader, resourceName = key.shortName(), isDark = isDark)
        }
}
