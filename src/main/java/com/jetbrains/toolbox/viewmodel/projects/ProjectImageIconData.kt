/*
 * Icon data that shows a project's own icon set as an image.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.IconSet

data class ProjectImageIconData(val iconSet: IconSet) : ProjectIconData
