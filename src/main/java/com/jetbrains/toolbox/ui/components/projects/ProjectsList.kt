/*
 * Renders the project list screen in Compose. ProjectsList reads the view model's state flow and
 * filters favorites and local projects through filterAndSortByPriority. It then builds a flat list
 * of ListItem headers and rows, which ListWithCollapsibleSections draws inside a SectionIsland.
 * Each local or favorite row goes through Project, which shows the favorite button on hover or
 * focus and picks ProjectMenu or ProjectMenuDeleted by the deleted flag. A click launches the
 * project in a coroutine via openProjectWithErrorHandling, and a PathDoesNotExist result is stored
 * in remembered state that NonExistentProjectDialog receives until it is dismissed.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAction
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.ui.components.list.collapsibleSection
import com.jetbrains.toolbox.ui.components.tools.ProjectToolDescription
import com.jetbrains.toolbox.ui.navigation.projectAddToFavorites
import com.jetbrains.toolbox.ui.navigation.projectHide
import com.jetbrains.toolbox.ui.views.MenuItemWithHotkey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.Tooltip
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.DefaultScrollablePadding
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import kotlin.math.max
import kotlin.time.Duration.Companion.seconds

private val openingStateDuration = 45.seconds

/**
 * The call returns at once and the launch runs in the given scope, so callers must react inside
 * onProjectLaunched, which receives the launcher's result, rather than after this call.
 */
fun openProjectWithErrorHandling(
  model: ProjectListViewModel,
  fileSystemProjectViewState: FileSystemProjectViewState,
  scope: CoroutineScope,
  onProjectLaunched: (SafeProjectLauncher.Result) -> Unit = {}
) {
  scope.launch {
    onProjectLaunched(model.launchProjectWithDefaultMethod(fileSystemProjectViewState.projectId))
  }
}

/**
 * Rebuilds the whole item list on every recomposition from the current state and filter. By
 * default showNoProjectsBody is true only when the filter is empty, so a search with no matches
 * shows just the title.
 */
@Composable
fun ProjectsList(
  projectsViewModel: ProjectListViewModel,
  filter: String = "",
  showNoProjectsBody: Boolean = filter.isEmpty(),
  scrollableColumnPadding: PaddingValues = DefaultScrollablePadding,
  useStickyHeaders: Boolean = false,
  headersBackgroundColor: Color = Color.Transparent,
  itemContentPadding: PaddingValues = DefaultGatewayMiddleItemContentPadding,
  onProjectLaunched: () -> Unit = {},
  onSwitchToToolsListRequest: () -> Unit = {}
) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  val projectViewState by projectsViewModel.state.collectAsState()
  val scope = rememberCoroutineScope()
  val lazyListState = rememberLazyListState()
  // While a filter is typed, every section is forced open so matches inside collapsed sections
  // stay visible. Without a filter null is passed, and expansion is left to collapsibleSection.
  val sectionsExpanded = if (filter.isNotEmpty()) true else null
  // A non-null value is what NonExistentProjectDialog gets at the end. onDismiss sets it back to
  // null, so a later missing-path result can set it again.
  var nonExistentProjectDialogState by remember { mutableStateOf<NonExistentProjectDialogState?>(null) }

  // Opens the project on click; a missing project path brings up the non-existent project dialog.
  fun FileSystemProjectViewState.toListItem() = com.jetbrains.toolbox.ui.components.list.ListItem(
    key = projectId.value,
    content = { modifier ->
      Project(
        projectsViewModel,
        this@toListItem,
        projectViewState.currentlyOpening.contains(projectId),
        onClick = {
          openProjectWithErrorHandling(projectsViewModel, this@toListItem, scope) { result ->
            if (result is SafeProjectLauncher.Result.PathDoesNotExist) {
              nonExistentProjectDialogState = NonExistentProjectDialogState(result.projectId, result.path)
            }
            // Runs for every launch result, including the missing-path case, and only after the
            // dialog state has been set.
            onProjectLaunched()
          }
          statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
            action = FusEnums.UIAction.LAUNCH
            generator = FusEnums.UIGenerator.MOUSE
          }
        },
        itemContentPaddings = itemContentPadding,
        modifier = modifier,
        titleContent = { Text(it) },
      )
    }
  )

  // Favorites are re-sorted by lowercase name after filtering, so in this section the relevance
  // order from filterAndSortByPriority is replaced by alphabetical order. Local projects keep
  // relevance order, or the incoming order when the filter is empty.
  val filteredFavoriteProjects = filterAndSortByPriority(projectViewState.favoriteProjects, filter).sortedBy { it.name.lowercase() }
  val filteredFileSystemProjects = filterAndSortByPriority(projectViewState.fileSystemProjects, filter)

  // Only favorites and local projects are checked here. Collected devcontainers alone do not
  // prevent the empty state, and they are never shown in it.
  if (filteredFavoriteProjects.isEmpty() && filteredFileSystemProjects.isEmpty()) {
    NoProjects(showNoProjectsBody, onSwitchToToolsListRequest)
    return
  }

  val projectsList = ArrayList<ListItem>()

  // The favorites header is not focusable and has no collapse control, unlike the Local and
  // Devcontainers sections below.
  if (filteredFavoriteProjects.isNotEmpty()) {
    projectsList.add(
      com.jetbrains.toolbox.ui.components.list.ListItem(
        key = "favorites",
        isFocusable = false,
        isHeader = true,
        content = { modifier ->
          ColumnHeader(
            i18n.tr("Favorites"),
            modifier.background(headersBackgroundColor),
          ) {
            Tooltip(i18n.tr("Favorites"))
          }
        }
      )
    )
    // Favorite rows use the same toListItem as local rows, so click handling, the missing-path
    // dialog and the statistics event all behave the same.
    val hr = filteredFavoriteProjects.map { it.toListItem() }
    projectsList.addAll(hr)
  }


  // This is the index of the Local section's first item. For example, with 3 favorites the list
  // already holds the header plus 3 rows, so 4 items, and expanding Local scrolls to index 4. It
  // must be read before addAll.
  val localProjectsIdx = projectsList.size

  // collapsibleSection builds this section's items from headerContent and itemContent, and the
  // expanded parameter passes the filter-driven override from above.
  projectsList.addAll(
    collapsibleSection(
      list = filteredFileSystemProjects,
      storageKey = "Projects/Local",
      collapseAnimationDuration = 250,
      expanded = sectionsExpanded,
      onExpanded = { lazyListState.animateScrollToItem(localProjectsIdx) },
      headerContent = { expanded, onClick ->
        com.jetbrains.toolbox.ui.components.list.ListItem(
          key = "Local",
          isHeader = true,
          content = { modifier ->
            CollapsibleSectionHeader(i18n.tr("Local"), expanded, onClick, modifier.background(headersBackgroundColor))
          }
        )
      },
      itemContent = { it.toListItem() }
    )
  )

  val devcontainersState = projectViewState.devcontainersState
  // Devcontainers are added only after collection succeeds. Initial, Failure and
  // IntegrationUnavailable add nothing, so the section is absent rather than empty.
  when (devcontainersState) {
    DevcontainersManager.State.Initial,
    is DevcontainersManager.State.Failure,
    is DevcontainersManager.State.IntegrationUnavailable,
    -> {
      // ignore
    }

    is DevcontainersManager.State.Collected -> {
      // These entries are used as they are: the text filter is not applied to devcontainers.
      val filteredProjects = devcontainersState.devcontainers
      // This shadows the outer index. It is taken after the favorites and Local items are added,
      // so onExpanded scrolls to where the Devcontainers section starts.
      val localProjectsIdx = projectsList.size
      projectsList.addAll(
        collapsibleSection(
          list = filteredProjects,
          storageKey = "Projects/Devcontainers",
          collapseAnimationDuration = 250,
          expanded = sectionsExpanded,
          onExpanded = { lazyListState.animateScrollToItem(localProjectsIdx) },
          headerContent = { expanded, onClick ->
            com.jetbrains.toolbox.ui.components.list.ListItem(
              key = "Devcontainers",
              isHeader = true,
              content = { modifier ->
                CollapsibleSectionHeader(i18n.tr("Devcontainers"), expanded, onClick, modifier.background(headersBackgroundColor))
              }
            )
          },
          itemContent = { project ->
            com.jetbrains.toolbox.ui.components.list.ListItem(
              key = project.id,
              content = { modifier ->
                DevcontainerProjectItem(project, scope, itemContentPadding, i18n, modifier)
              }
            )
          }
        )
      )
    }
  }


  // The island gets zero padding, and the list's spacing comes from contentPadding and
  // sectionPadding instead.
  SectionIsland(padding = PaddingValues()) {
    ListWithCollapsibleSections(
      items = projectsList,
      listState = lazyListState,
      contentPadding = PaddingValues(horizontal = 1.unit, vertical = 1.5.unit),
      sectionPadding = PaddingValues(horizontal = 0.25.unit, vertical = 1.25.unit),
      stickyHeaders = useStickyHeaders
    )
  }

  // The dialog is always composed and gets the nullable state. Confirm goes straight to
  // markHidden, and dismiss clears the state.
  val dialogState = nonExistentProjectDialogState
  NonExistentProjectDialog(
    thisProjectIsNonExistent = dialogState,
    onConfirm = projectsViewModel::markHidden,
    onDismiss = {
      nonExistentProjectDialogState = null
    }
  )
}

/**
 * When showBody is false, NoContent receives a null body and shows only the title. Otherwise a
 * spacer and centered secondary-color text come first, and onSwitchToToolsListRequest is passed on
 * to NoProjectsBody.
 */
@Composable
fun NoProjects(showBody: Boolean, onSwitchToToolsListRequest: () -> Unit = {}) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  NoContent(
    title = i18n.tr("No projects found"),
    modifier = Modifier.padding(0.unit),
    body = if (showBody) {
      {
        Spacer(Modifier.height(1.unit))
        WithContentColor(CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body2.copy(textAlign = TextAlign.Center)) {
          NoProjectsBody(i18n, statisticsManager, onSwitchToToolsListRequest)
        }
      }
    } else null,
  )
}

/**
 * Toggles the favorite flag through model.markFavorite. Project passes the row's focus state as
 * addHotkey, so only the focused row registers the hotkey and shows it in its tooltip.
 */
@Composable
private fun ProjectFavoriteButton(
  model: ProjectListViewModel,
  project: FileSystemProjectViewState,
  addHotkey: Boolean,
  interactionSource: MutableInteractionSource,
) {
  val i18n = LocalI18n.current
  // The toggle reads the favorite flag through rememberUpdatedState, so a callback kept by
  // HotkeyEffect or IconButton still sees the latest flag and flips the current value rather than
  // a stale one.
  val currentProject by rememberUpdatedState(project)
  val addToFavoritesHint = if (project.favorite) {
    i18n.tr("Remove from favorites")
  } else {
    i18n.tr("Add to favorites")
  }

  fun handleAddToFavoritesClick() {
    model.markFavorite(project.projectId, !currentProject.favorite)
  }

  if (addHotkey) {
    HotkeyEffect(projectAddToFavorites, ::handleAddToFavoritesClick)
  }

  TooltipArea(
    tooltip = {
      if (addHotkey) {
        HotkeyTooltip(addToFavoritesHint, projectAddToFavorites)
      } else {
        Tooltip(addToFavoritesHint)
      }
    },
  ) {
    // A filled icon means the project is already a favorite, and the tooltip then offers removal.
    // Both values derive from the same flag.
    val icon = if (project.favorite) {
      CrystalImageKeys.favorite
    } else {
      CrystalImageKeys.favoriteOutlined
    }

    IconButton(
      key = icon,
      imageSize = 2.unit,
      size = 3.unit,
      contentDescription = addToFavoritesHint,
      interactionSource = interactionSource,
      onClick = ::handleAddToFavoritesClick,
    )
  }
}

/**
 * Adapts a file-system project to the generic Project row and supplies its description, action
 * buttons and hide handler. The three interaction sources are remembered so hover and press state
 * survive recomposition.
 */
@Composable
fun Project(
  model: ProjectListViewModel,
  project: FileSystemProjectViewState,
  opening: Boolean,
  onClick: () -> Unit,
  itemContentPaddings: PaddingValues,
  modifier: Modifier = Modifier,
  showFavoriteButton: Boolean = true,
  titleContent: @Composable (String) -> Unit,
) {
  // Computed once for this row and passed to ProjectDescription as the text shown under the name.
  val breakablePath = remember { project.location.breakable() }
  val favoriteInteractionSource = remember { MutableInteractionSource() }
  val menuInteractionSource = remember { MutableInteractionSource() }
  val hideButtonInteractionSource = remember { MutableInteractionSource() }
  // Hover is read from the source handed to the generic row as interactionSource, so hovering what
  // that source covers reveals the favorite button.
  val isItemHovered by menuInteractionSource.collectIsHoveredAsState()

  Project(
    project = project,
    modifier = modifier,
    onClick = onClick,
    onHide = { model.markHidden(project.projectId, hidden = true) },
    descriptionContent = { ProjectDescription(project, breakablePath, opening) },
    actionContent = { hasFocus, contextMenuExpandedState ->
      if (showFavoriteButton && (isItemHovered || hasFocus)) {
        // hasFocus doubles as addHotkey, so the favorite hotkey is active only on the focused row,
        // even when other rows show the button because they are hovered.
        ProjectFavoriteButton(model, project, hasFocus, interactionSource = favoriteInteractionSource)
      }
      if (project.deleted) {
        ProjectMenuDeleted(model, project, interactionSource = hideButtonInteractionSource)
      } else {
        ProjectMenu(model, project, contextMenuExpandedState)
      }
    },
    titleContent = { titleContent(project.name) },
    itemContentPaddings = itemContentPaddings,
    interactionSource = menuInteractionSource,
  )
}

/**
 * Cross-fades the path text and an "Opening…" label that are stacked in one Box, so the row does
 * not change size while a launch is in progress. The tool description is added below only while
 * opening, and only when the project has one.
 */
@Composable
fun ProjectDescription(
  project: ProjectViewState,
  text: String,
  opening: Boolean
) {
  val i18n = LocalI18n.current
  // The two alphas are complementary targets: opening animates the description from 1 to 0 and the
  // label from 0 to 1, and the reverse happens when opening ends.
  val descriptionAlpha by animateFloatAsState(if (opening) 0f else 1f, defaultTween())
  val openingAlpha by animateFloatAsState(if (opening) 1f else 0f, defaultTween())
  // Only the first launch method is shown, with its name as the tooltip. An empty launchMethods
  // list shows no selector at all.
  val preferedLaunchMethod = project.launchMethods.firstOrNull()
  HorizontalZebra(spacing = 1.unit) {
    if (preferedLaunchMethod != null) {
      TooltipArea(preferedLaunchMethod.name) {
        ProjectLaunchMethodSelector(
          model = remember(preferedLaunchMethod) { LaunchMethodViewModel(preferedLaunchMethod) },
          showOnlySelectedOption = true,
        )
      }
    }

    Box {
      Text(text, modifier = Modifier.alpha(descriptionAlpha))
      Text(i18n.tr("Opening…"), modifier = Modifier.alpha(openingAlpha))
    }
  }

  val toolState = project.toolDescription
  if (toolState != null && opening) {
    ProjectToolDescription(toolState, forceDarkTheme = false)
  }
}

@Composable
fun ProjectMenu(
  model: ProjectListViewModel,
  project: FileSystemProjectViewState,
  contextExpandedState: MutableState<Boolean>
) {
  val i18n = LocalI18n.current
  val openWithMenuItems = openWithMenuItems(project.projectId, project.launchMethods, model, i18n)
  // The when is used as a value, so it must cover every ProjectAction. Each action yields exactly
  // one menu item, in the order of project.actions.
  val actionsToMenuItem = project.actions.map {
    when (it) {
      ProjectAction.Hide -> {
        val hideItem = i18n.tr("Hide project from Toolbox App")
        MenuItem(
          accessibleContent = hideItem,
          onClick = { model.markHidden(project.projectId, hidden = true) },
          content = { _ -> MenuItemWithHotkey(hideItem, projectHide) }
        )
      }

      is ProjectAction.OpenInFileManager -> {
        // Reading a composition local inside map works here because the mapping runs during
        // ProjectMenu's composition, not in a click callback.
        val osIntegrationManager = LocalOsIntegration.current
        val text = i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName)
        MenuItem(text, onClick = { osIntegrationManager.openPath(it.path) })
      }

      ProjectAction.CollectLogs -> {
        val text = i18n.tr("Collect logs")
        MenuItem(text, onClick = { model.collectLogs(project.projectId) })
      }
    }
  }

  val actions = actionsToMenuItem

  // The project actions and the launch-method items from openWithMenuItems are combined by
  // delimited. expandedState is shared with the row, so the row can open this menu.
  ItemMenu(
    description = i18n.tr("Project actions"),
    items = delimited(actions, openWithMenuItems),
    expandedState = contextExpandedState
  )
}

/**
 * Its only action hides the entry through markHidden, the same call as the Hide menu item and the
 * row's onHide.
 */
@Composable
fun ProjectMenuDeleted(
  model: ProjectListViewModel,
  project: FileSystemProjectViewState,
  interactionSource: MutableInteractionSource
) {
  val i18n = LocalI18n.current
  val hideHint = i18n.tr("Remove project from the list (the project path does not exist)")
  TooltipArea(text = hideHint) {
    IconButton(
      key = GatewayImageKeys.close,
      imageSize = 2.unit,
      size = 3.unit,
      contentDescription = hideHint,
      interactionSource = interactionSource,
      onClick = { model.markHidden(project.projectId, hidden = true) },
    )
  }
}

/**
 * With an empty filter the input list is returned unchanged, in its original order. Otherwise the
 * filter gets a leading * so the NameUtil matcher can match anywhere, without regard to case, in
 * either the name or the location.
 */
private fun <T : ProjectViewState> filterAndSortByPriority(list: List<T>, filter: String): List<T> {
  if (filter.isEmpty()) {
    return list
  }

  val stringToMatch = "*"
  val matcher = NameUtil.buildMatcher(stringToMatch + filter, NameUtil.MatchingCaseSensitivity.NONE)
  return list
    .filter { listOf(it.name, it.location).any(matcher::matches) }
    .sortedByDescending {
      // Location matches are weighted at 75%. For example, a name degree of 400 and a location
      // degree of 800 give max(400, 600) = 600, so a strong path match can still rank above a
      // weaker name match.
      max(matcher.matchingDegree(it.name), (matcher.matchingDegree(it.location) * 0.75).toInt())
    }
}
