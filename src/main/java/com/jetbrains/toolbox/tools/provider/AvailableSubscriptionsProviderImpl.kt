/*
 * Builds a hot StateFlow holding two subscription offers by combining fixed templates in this file
 * with data from each feed emission. Every feed value goes through parseFeedToSubscriptions, which
 * builds both subscriptions. Each subscription resolves its ToolCategoryTemplate values, and each
 * entry inside them is resolved through ToolEntryTemplate.resolve. That method looks up the feed
 * tool whose applicationType equals the entry's toolId, and uses it for the name and icon when the
 * template leaves them open. The templates are top-level vals, built once. The Windows-only
 * entries fix their overview access from OS.isWindows at that moment.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.FeedSource
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.LocalizableUrl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.resolve
import com.jetbrains.toolbox.tools.model.subscription.CallToAction
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItem
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionOverview
import com.jetbrains.toolbox.tools.model.subscription.ToolCategory
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class AvailableSubscriptionsProviderImpl(
    feedProvider: FeedProvider,
    private val imageManager: ImageManager,
    coroutineScope: CoroutineScope,
) : AvailableSubscriptionsProvider {
    /**
     * Sharing starts eagerly in coroutineScope at construction. createInitSubscriptions runs in
     * the constructor, so collectors get a placeholder list until the feed first emits.
     */
    override val state: StateFlow<List<Subscription>> = feedProvider.feed
        .map { parseFeedToSubscriptions(it) }
        .stateIn(
            scope = coroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = createInitSubscriptions()
        )


    /**
     * Always returns two items, APP then DUL. Each feed emission rebuilds both, which resolves
     * every tool icon through imageManager again.
     */
    private fun parseFeedToSubscriptions(feed: FeedV2WithSource) = arrayOf(
        createAppSubscription(feed),
        createDulSubscription(feed),
    ).asList()

    /**
     * With an empty tools list, every feed lookup returns null. An entry that sets only toolId,
     * such as rider, resolves to "Unknown Tool" with ImageDataLoader.Empty. AI Assistant keeps its
     * template name and icon.
     */
    private fun createInitSubscriptions(): List<Subscription> {
        val emptyFeed = FeedV2WithSource(
            emptyList(),
            emptyList(),
            emptyList(),
            FeedSource("Empty"),
            emptyMap(),
        )
        return parseFeedToSubscriptions(emptyFeed)
    }

    /**
     * AiSolution and ExtensionsAndProductivityTools are shared with the DUL subscription, so
     * editing either template changes both offers.
     */
    private fun createAppSubscription(feed: FeedV2WithSource) = Subscription(
        id = SubscriptionId.registry.APP,
        name = "All Products Pack",
        icon = ImageDataLoader.Subscriptions.Icons.APP,
        item = SubscriptionItem(
            description = trl("10 JetBrains IDEs, 6 .NET tools, AI Assistant, and more — all-in-one subscription"),
            background = SubscriptionItemBackground(
                image = ImageDataLoader.Subscriptions.Backgrounds.APP,
                heightRatio = 1f,
                animation = steadyAnimation
            )
        ),
        overview = SubscriptionOverview(
            description = trl("The complete JetBrains development suite — an all-in-one subscription, for the price of two tools."),
            toolCategories = listOf(
                AiSolution.resolve(feed, imageManager),
                AppTenJetBrainsIdes.resolve(feed, imageManager),
                ExtensionsAndProductivityTools.resolve(feed, imageManager)
            ),
            callToAction = CallToAction(
                text = trl("Get All Products Pack"),
                url = LocalizableUrl.of("https://www.jetbrains.com/all/")
            ),
        )
    )

    /**
     * Differs from the APP subscription by listing a single-IDE category and adding the VS Code
     * extension category last.
     */
    private fun createDulSubscription(feed: FeedV2WithSource) = Subscription(
        id = SubscriptionId.registry.DUL,
        name = "dotUltimate Pack",
        icon = ImageDataLoader.Subscriptions.Icons.DUL,
        item = SubscriptionItem(
            description = trl("Complete toolkit for .NET and game development, plus AI Assistant — all-in-one subscription"),
            background = SubscriptionItemBackground(
                image = ImageDataLoader.Subscriptions.Backgrounds.DUL,
                heightRatio = 1f,
                animation = steadyAnimation
            )
        ),
        overview = SubscriptionOverview(
            description = trl("The complete developer toolkit to cover all your needs for .NET and game development, supercharged with JetBrains AI Assistant."),
            toolCategories = listOf(
                AiSolution.resolve(feed, imageManager),
                DulJetBrainsIde.resolve(feed, imageManager),
                ExtensionsAndProductivityTools.resolve(feed, imageManager),
                DulVsCodeExtension.resolve(feed, imageManager),
            ),
            callToAction = CallToAction(
                text = trl("Get dotUltimate Pack"),
                url = LocalizableUrl.of("https://www.jetbrains.com/dotnet/")
            ),
        )
    )
}

/**
 * The item backgrounds stay as they are through a transition.
 */
private val steadyAnimation = object : SubscriptionItemAnimation {
    override val opacity = SubscriptionItemAnimation.AnimationRange(1f, 1f)
}

/**
 * The template fixes the name, so the feed cannot change it. A feed tool with a resolvable icon
 * still replaces the template icon.
 */
private val AiSolution = ToolCategoryTemplate(
    name = trl("AI tools for JetBrains IDEs and VS Code"),
    tools = listOf(
        ToolEntryTemplate(
            toolId = ToolEntry.registry.aiAssistant,
            name = "AI Assistant",
            icon = ImageDataLoader.Tools.AiAssistant,
            overviewAccess = OverviewAccessTemplate.Online(
                toolId = ToolEntry.registry.aiAssistant,
                url = LocalizableUrl.of("https://www.jetbrains.com/ai-assistant/")
            )
        )
    )
)

/**
 * These entries set only toolId, so their name and icon depend on a matching feed tool. Without a
 * match, they fall back to "Unknown Tool" and the empty image.
 */
private val AppTenJetBrainsIdes = ToolCategoryTemplate(
    name = trl("10 JetBrains IDEs"),
    tools = listOf(
        ToolEntryTemplate(toolId = ToolEntry.registry.ideaUltimate),
        ToolEntryTemplate(toolId = ToolEntry.registry.phpStorm),
        ToolEntryTemplate(toolId = ToolEntry.registry.pyCharmProfessional),
        ToolEntryTemplate(toolId = ToolEntry.registry.rider),
        ToolEntryTemplate(toolId = ToolEntry.registry.goland),
        ToolEntryTemplate(toolId = ToolEntry.registry.rustRover),
        ToolEntryTemplate(toolId = ToolEntry.registry.cLion),
        ToolEntryTemplate(toolId = ToolEntry.registry.webStorm),
        ToolEntryTemplate(toolId = ToolEntry.registry.rubyMine),
        ToolEntryTemplate(toolId = ToolEntry.registry.dataGrip)
    )
)

/**
 * Uses the rider id, so it resolves exactly like the rider entry in the APP category for the same
 * feed.
 */
private val DulJetBrainsIde = ToolCategoryTemplate(
    name = trl("JetBrains IDE"),
    tools = listOf(
        ToolEntryTemplate(toolId = ToolEntry.registry.rider),
    )
)

/**
 * The entry fixes its own name and icon, and links to an online page instead of an in-app
 * overview.
 */
private val DulVsCodeExtension = ToolCategoryTemplate(
    name = trl("Extension for VS Code"),
    tools = listOf(
        ToolEntryTemplate(
            toolId = ToolEntry.registry.reSharperVsCode,
            name = "ReSharper for VS Code",
            icon = ImageDataLoader.Tools.ReSharper,
            overviewAccess = OverviewAccessTemplate.Online(
                toolId = ToolEntry.registry.reSharperVsCode,
                url = LocalizableUrl.of("https://www.jetbrains.com/dotnet/")
            )
        )
    )
)

private val ExtensionsAndProductivityTools = ToolCategoryTemplate(
    name = trl("Extensions for Visual Studio & productivity tools"),
    tools = listOf(
        ToolEntryTemplate(
            toolId = ToolEntry.registry.reSharper,
            name = "ReSharper",
            icon = ImageDataLoader.Tools.ReSharper,
            platform = OS.Type.Windows,
            overviewAccess = if (OS.isWindows) {
                OverviewAccessTemplate.InApp(toolId = ToolEntry.registry.reSharperUltimate)
            } else {
                OverviewAccessTemplate.Online(
                    toolId = ToolEntry.registry.reSharper,
                    url = LocalizableUrl.of("https://www.jetbrains.com/dotnet/")
                )
            }
        ),
        ToolEntryTemplate(
            toolId = ToolEntry.registry.reSharperCpp,
            name = "ReSharper C++",
            icon = ImageDataLoader.Tools.ReSharperCpp,
            platform = OS.Type.Windows,
            overviewAccess = if (OS.isWindows) {
                OverviewAccessTemplate.InApp(toolId = ToolEntry.registry.reSharperUltimate)
            } else {
                OverviewAccessTemplate.Online(
                    toolId = ToolEntry.registry.reSharperCpp,
                    url = LocalizableUrl.of("https://www.jetbrains.com/dotnet/")
                )
            }
        ),
        ToolEntryTemplate(
            toolId = ToolEntry.registry.dotCover,
            name = "dotCover",
            icon = ImageDataLoader.Tools.DotCover,
            platform = OS.Type.Windows,
            overviewAccess = if (OS.isWindows) {
                OverviewAccessTemplate.InApp(toolId = ToolEntry.registry.reSharperUltimate)
            } else {
                OverviewAccessTemplate.Online(
                    toolId = ToolEntry.registry.dotCover,
                    url = LocalizableUrl.of("https://www.jetbrains.com/dotnet/")
                )
            }
        ),
        ToolEntryTemplate(
            toolId = ToolEntry.registry.dotPeek,
            name = "dotPeek",
            icon = ImageDataLoader.Tools.DotPeek,
            platform = OS.Type.Windows,
            overviewAccess = if (OS.isWindows) {
                OverviewAccessTemplate.InApp(toolId = ToolEntry.registry.reSharperUltimate)
            } else {
                OverviewAccessTemplate.Online(
                    toolId = ToolEntry.registry.dotPeek,
                    url = LocalizableUrl.of("https://www.jetbrains.com/dotnet/")
                )
            }
        ),
        ToolEntryTemplate(toolId = ToolEntry.registry.dotMemory),
        ToolEntryTemplate(toolId = ToolEntry.registry.dotTrace)
    )
)

/**
 * Keeps the template order of tools, and passes the category name through unchanged.
 */
private fun ToolCategoryTemplate.resolve(
    feed: FeedV2WithSource,
    imageManager: ImageManager
) = ToolCategory(
    name = name,
    tools = tools.map { it.resolve(feed, imageManager) }
)

/**
 * Turns a template into a ToolEntry. Values set in the template take precedence for the name, the
 * feed takes precedence for the icon, and fixed fallbacks cover the rest.
 */
private fun ToolEntryTemplate.resolve(
    feed: FeedV2WithSource,
    imageManager: ImageManager
): ToolEntry {
    // If the feed has duplicate application types, the first one wins. No match gives null, and
    // then every feed-based value below falls back.
    val feedTool = feed.tools.firstOrNull {
        it.applicationType == this.toolId
    }

    // The template name wins over the feed. AI Assistant keeps its fixed name, while rider takes
    // the feed's name if one matches.
    val resolvedName = this.name ?: feedTool?.name ?: "Unknown Tool"

    // Prefer the icon from the feed, then the template's icon, then an empty image
    val resolvedIcon: ImageData = run {
        val iconId = feedTool?.icon
        if (iconId != null) {
            // Either the conversion or the resolution can yield null. In that case control falls
            // through to the template icon instead of failing, and return@run leaves only the run
            // block.
            val imageDto = imageManager.convert(iconId)
            val feedImageData = imageDto?.resolve()
            if (feedImageData != null) {
                return@run feedImageData
            }
        }
        return@run this.icon ?: ImageDataLoader.Empty
    }

    // Because this when is an expression without else, it must cover every OverviewAccessTemplate
    // subtype, so a new subtype needs a branch here. Only InApp receives the resolved name; Online
    // carries just the id and URL.
    val resolvedOverviewAccess = when (val overviewAccess = this.overviewAccess) {
        is OverviewAccessTemplate.InApp -> OverviewAccess.InApp(
            toolId = overviewAccess.toolId,
            toolName = resolvedName,
        )

        is OverviewAccessTemplate.Online -> OverviewAccess.Online(
            toolId = overviewAccess.toolId,
            url = overviewAccess.url
        )
    }

    return ToolEntry(
        toolId = this.toolId,
        name = resolvedName,
        icon = resolvedIcon,
        platform = this.platform,
        overviewAccess = resolvedOverviewAccess,
    )
}
