package com.jetbrains.toolbox

/** How the user answered a snackbar. */
enum class SnackbarResult { PrimaryAction, SecondaryAction, NoAction }

/** How long an in-app notification stays. */
enum class InAppNotificationDuration { Short, Long, Indefinite }
