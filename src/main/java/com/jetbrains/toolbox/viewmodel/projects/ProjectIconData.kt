package com.jetbrains.toolbox.viewmodel.projects

/**
 * What a project's icon shows: an image of its own, or an avatar made from its name.
 */
sealed interface ProjectIconData
