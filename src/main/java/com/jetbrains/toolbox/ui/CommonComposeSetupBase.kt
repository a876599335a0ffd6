/*
 * Builds a shared Compose environment: CommonComposeSetupBase turns settings, theme, localization,
 * rhizome and image state into composition locals, wraps the given content in a theme with a light
 * or dark image resolver, and hosts it in a Scaffold whose snackbars are drawn by HeaderSnackbar.
 * Building the class launches the rhizome data source install in the given scope. Subclasses add
 * locals through getExtraLocals and extra composable content through extraBlock, both read during
 * WithCommonLocalsAndTheme. Snackbar texts carry two parts split at the first "|".
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Scaffold
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLocalization
import androidx.compose.ui.unit.Density

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.sourceImage
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.installRhizomeDataSource
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.ui.components.BackgroundColors
import com.jetbrains.toolbox.ui.components.gateway.AnimatedBorderStyle
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper

import fleet.kernel.transactor
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import org.jetbrains.crystal.image.impl.ImageIdResolver
import org.jetbrains.crystal.image.impl.ImageResolver
import org.jetbrains.crystal.image.impl.LocalImageIdResolver
import org.jetbrains.crystal.image.impl.LocalImageResolver

/**
 * This class allows more control over the state of the locals that will be made available for the content of the scaffold.
 * It allows you to provide Compose locals for the top-most scaffold. This is done via the [getExtraLocals].
 */
public open class CommonComposeSetupBase(
  private val settingsManager: SettingsManager,
  private val themeManager: ThemeManager,
  private val rhizomeContext: CoroutineContext,
  private val i18nManager: I18nManager,
  private val entityRendererHelper: EntityRendererHelper,
  internal val imageManager: ImageManager,
  coroutineScope: CoroutineScope
) {
  init {
    // Runs asynchronously in the supplied scope, so the constructor returns before
    // installRhizomeDataSource finishes, and cancelling that scope can stop the install.
    coroutineScope.launch {
      val transactor = rhizomeContext.transactor
      installRhizomeDataSource(transactor)
    }
  }

  /**
   * Both resolvers are built once; imageResolver picks one per composition, so a theme switch
   * swaps instances instead of creating new ones.
   */
  private val lightImageResolver: ImageResolver = ImageResolver(theme = ThemeData(isDark = false))

  private val darkImageResolver: ImageResolver = ImageResolver(theme = ThemeData(isDark = true))

  private val imageIdResolver = object : ImageIdResolver {
    // Concurrent map: two threads missing the same id may both call imageManager.resolve, and the
    // later put replaces the earlier entry.
    private val _cache = ConcurrentHashMap<ImageId, SourceImage>()
    // Each ImageId is loaded once and then reused for the life of this object. Entries are never
    // removed; an image not stored yet shows blank and is looked up again next time.
    override fun resolveImage(imageId: ImageId): SourceImage =
      _cache[imageId] ?: imageManager.resolve(imageId)?.sourceImage()?.also { _cache[imageId] = it } ?: SourceImage.Blank
  }

  /**
   * The default flow holds an empty array, so no extra locals are added; an override can emit new
   * arrays, and WithCommonLocalsAndTheme recomposes with each one.
   */
  public open fun getExtraLocals(): StateFlow<Array<ProvidedValue<*>>> = SingleStateFlow(emptyArray())

  /**
   * Called inside the common locals but outside the theme and image resolver, so it sees settings,
   * i18n and density but not LocalImageResolver; the default draws nothing.
   */
  @Composable
  public open fun extraBlock() {

  }

  @Composable
  public fun WithCommonLocalsAndTheme(
    extraLocals: Array<ProvidedValue<*>>,
    block: @Composable () -> Unit
  ) {
    // remember keeps one SnackbarHostState across recompositions; this same instance is provided
    // as a local and handed to the scaffold.
    val snackbarHostState = remember { SnackbarHostState() }
    val ownExtraLocals by getExtraLocals().collectAsState()
    // Station mode only picks between the new and old BackgroundColors defaults below.
    val stationMode by settingsManager.settings.mapState { it.internal.isStationMode() }.collectAsState()
    val i18n by i18nManager.state.collectAsState()
    // The Software graphics API forces background effects off whatever the UI setting says.
    val useBackgroundEffects by settingsManager.settings.mapState { if (it.internal.graphicsApi == GraphicsApi.Software) false else it.ui.backgroundEffects.toBoolean() }.collectAsState()
    val density = LocalDensity.current.density
    // The UI scale multiplies the device density: a density of 2.0 with scale 1.25 gives 2.5, so
    // every dp in the content grows by 25%.
    val scale by settingsManager.settings.mapState { it.ui.scale }.collectAsState()
    val animatedBorderStyle by settingsManager.settings.mapState { if (it.internal.useSymmetricalAnimatedBorderStyle) AnimatedBorderStyle.Symmetrical else AnimatedBorderStyle.Dynamic }.collectAsState()

    // Disabling minimum interactive enforcement keeps Material components from being padded up to
    // the minimum touch-target size; the two spread arrays are added after the common values.
    CompositionLocalProvider(
      LocalSettingsManager provides settingsManager,
      LocalThemeManager provides themeManager,
      LocalI18n provides i18n,
      LocalLocalization provides PlatformLocalizationImpl(i18nManager.state),
      LocalMinimumInteractiveComponentEnforcement provides false,
      LocalUseBackgroundEffects provides useBackgroundEffects,
      LocalBackgroundColors provides mutableStateOf(if (stationMode) BackgroundColors.newDefaults else BackgroundColors.oldDefaults),
      LocalDensity provides Density(density * scale),
      LocalAnimatedBorderStyle provides animatedBorderStyle,
      LocalSnackbarHostState provides snackbarHostState,
      LocalEntityRendererHelper provides entityRendererHelper,
      LocalRhizomeContext provides rhizomeContext,
      LocalImageIdResolver provides imageIdResolver,
      *extraLocals,
      *ownExtraLocals
    ) {
      // The scaffold uses the same SnackbarHostState that is provided as LocalSnackbarHostState,
      // so snackbars shown through that local appear in this scaffold.
      val scaffoldState = rememberScaffoldState(snackbarHostState = rememberSaveable { snackbarHostState })
      // Collected inside the provider, so a theme change recomposes this part and selects the
      // other image resolver.
      val isDark by themeManager.isDarkTheme().collectAsState()

      this@CommonComposeSetupBase.extraBlock()

      CrystalThemeWithImageResolver(isDark) {
        // Every snackbar shown through the shared host state is rendered by HeaderSnackbar instead
        // of the default Material layout.
        Scaffold(scaffoldState = scaffoldState, snackbarHost = { SnackbarHost(it) { data -> HeaderSnackbar(data) } }) {
          block()
        }
      }
    }
  }

  @Composable
  internal fun CrystalThemeWithImageResolver(isDark: Boolean, content: @Composable () -> Unit) {
    // Only LocalImageResolver is added here; the rest of the theming is left to
    // crystalThemeContent.
    CompositionLocalProvider(
      LocalImageResolver provides imageResolver(isDark)
    ) {
      crystalThemeContent(isDark, content)
    }
  }

  private fun imageResolver(isDark: Boolean): ImageResolver = when (isDark) {
    true -> darkImageResolver
    false -> lightImageResolver
  }
}

/**
 * A snackbar of a [com.jetbrains.toolbox.SnackbarInfo]: its message and action label each hold two
 * strings joined by [com.jetbrains.toolbox.Strings.join], the header and body, and the action and
 * dismiss labels. Only the first "|" parts them, so a body may hold more.
 */
@Composable
private fun HeaderSnackbar(data: SnackbarData) {
  // With limit 2, "Update|Body|more" gives ["Update", "Body|more"]; a message without "|" gives
  // one element, shown only as the bold header.
  val text = data.message.split("|", limit = 2)
  // A null action label gives an empty list, so neither button is shown.
  val labels = data.actionLabel?.split("|", limit = 2).orEmpty()
  Snackbar(
    modifier = Modifier.padding(12.dp),
    action = {
      Row {
        // The dismiss label comes first in the row: "Restart|Later" shows Later, which dismisses,
        // then Restart, which performs the action; an empty label drops its button.
        labels.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let { TextButton(onClick = data::dismiss) { Text(it) } }
        labels.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { TextButton(onClick = data::performAction) { Text(it) } }
      }
    }
  ) {
    Column {
      // split always returns at least one element, so first() cannot fail; an empty header is
      // simply not shown.
      text.first().takeIf { it.isNotEmpty() }?.let { Text(it, fontWeight = FontWeight.Bold) }
      text.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let { Text(it) }
    }
  }
}
