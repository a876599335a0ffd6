package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.gateway.Bulletpoints
import com.jetbrains.toolbox.ui.components.gateway.CodeBlock
import com.jetbrains.toolbox.ui.components.layout.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout
import org.jetbrains.crystal.layout.VerticalZebra
import org.tinylog.kotlin.Logger

/**
 * View that displays information about an error.
 */
@Composable
fun GatewayErrorMoreInfo(
    devEnvironmentName: String,
    backgroundColors: BackgroundColors,
    error: Throwable,
    restartAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    GatewayView(viewTitle = ViewTitle(notr(devEnvironmentName)), backgroundColors = backgroundColors) {
        GatewayThrowableInfo(
            t = error,
            modifier = modifier,
            restartAction = restartAction
        )
    }
}

/**
 * Draws an error message for the given throwable.
 *
 * This composable knows how to render specific types of errors (e.g., [EnvironmentError] or
 * [ConnectionError]) in a structured way (e.g., multiple errors with fix actions).
 *
 * If we don't have any information about a specific throwable, we just fall back to rendering its message,
 * or its class name when there is no message.
 */
@Composable
fun GatewayThrowableInfo(t: Throwable, modifier: Modifier = Modifier, restartAction: () -> Unit) {
    // EnvironmentError is matched first, so it gets structured rendering. Every other throwable
    // gets the plain message and a Reconnect link.
    when (t) {
        is EnvironmentError -> EnvironmentError(
            environmentError = t,
            modifier = modifier,
            restartAction = restartAction
        )

        else -> DefaultThrowableComponent(t, modifier, restartAction)
    }
}

@Composable
private fun EnvironmentError(environmentError: EnvironmentError, modifier: Modifier = Modifier, restartAction: () -> Unit) {
    when (environmentError) {
        is ConnectionError -> ConnectionErrorItem(error = environmentError, modifier = modifier, restartAction = restartAction)
        else -> EnvironmentErrorComponent(
            errors = listOf(environmentError),
            modifier = modifier,
            restartAction = restartAction,
        )
    }
}

@Composable
private fun ConnectionErrorItem(error: ConnectionError, modifier: Modifier = Modifier, restartAction: () -> Unit) {
    when (error) {
        is ConnectionError.CompositeError -> ConnectionErrorItem(error.errors, modifier, restartAction)
        else -> EnvironmentErrorComponent(
            errors = listOf(error),
            modifier = modifier,
            restartAction = restartAction
        )
    }
}

@Composable
private fun ConnectionErrorItem(errors: List<ConnectionError>, modifier: Modifier = Modifier, restartAction: () -> Unit) {
    EnvironmentErrorComponent(
        errors = errors,
        modifier = modifier,
        restartAction = restartAction,
    )
}

@Composable
private fun DefaultThrowableComponent(t: Throwable, modifier: Modifier = Modifier, restartAction: () -> Unit) {
    ErrorMessage(modifier) {
        MessageTextAndActions(
            message = t.message ?: t::class.java.simpleName,
        ) {
            Link(LocalI18n.current.tr("Reconnect"), onClick = restartAction)
        }
    }
}

@Composable
private fun EnvironmentErrorComponent(
    errors: List<EnvironmentError>,
    modifier: Modifier = Modifier,
    restartAction: () -> Unit
) {
    ErrorMessage(modifier) {
        val i18n = LocalI18n.current

        // A header is taken from the error itself only when there is exactly one error. Otherwise
        // the count message below is used; with an empty list it gets a count of 0.
        val header = errors.singleOrNull()?.localized?.let { it.localize(i18n) }
        VerticalScrollableLayout(Modifier.fillMaxWidth()) {
            VerticalZebra(1.5.unit) {
                MessageTextAndActions(
                    message = header ?: i18n.trn(
                        "A connection error occurred",
                        "{{count}} errors occurred during the connection",
                        errors.size,
                        "count" to errors.size.toString()
                    ),
                ) {
                    Link(i18n.tr("Reconnect"), onClick = restartAction)
                }

                // Render each error with a divider and the list of suggested actions
                errors.filterNot {
                    // For the case of a single 'plain' error without a description we skip
                    // rendering that 'plain' error, since it will be repeated in the message header.
                    errors.size == 1 && it.description == null
                }.forEach { error ->
                    Divider()
                    VerticalZebra(0.75.unit) {
                        // With several errors, each one's own text is shown as its title. With one
                        // error, that text is already the header.
                        if (errors.size != 1) {
                            Text(error.localized.localize(i18n))
                        }

                        error.description?.forEach {
                            RenderDescriptionTree(it, restartAction)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders a [DescriptionTree].
 */
@Composable
private fun RenderDescriptionTree(tree: DescriptionTree, restartAction: () -> Unit) {
    val i18n = LocalI18n.current

    when (tree) {
        is DescriptionTree.Text -> Text(tree.text.localize(i18n))
        is DescriptionTree.Code -> CodeBlock(tree.text)
        is DescriptionTree.Bulletpoints -> Bulletpoints(tree.bulletpoints.map { it.localize(i18n) })
        is DescriptionTree.Action -> FixAction(
            text = tree.text.localize(i18n),
            action = remember(tree) { { tree.action.execute() } },
            restartAction = restartAction
        )
    }
}

/**
 * Renders a clickable link that triggers a fix action.
 *
 * After the action has run, an icon shows whether it was successful. On success the error screen is left
 * and [restartAction] is invoked.
 */
@Composable
private fun FixAction(text: String, action: suspend () -> Boolean, restartAction: () -> Unit) {
    val navigator = LocalNavigator.current
    val screen by navigator.current.collectAsState()
    var started by remember { mutableStateOf(false) }
    // null means the action has not finished, so no icon is drawn. true shows a check and false a
    // warning.
    var result: Boolean? by remember { mutableStateOf(null) }
    val scope = rememberCoroutineScope()

    val icon = when (result) {
        true -> Icons.Default.Check
        false -> Icons.Default.Warning
        else -> null
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        icon?.let {
            Icon(it)
        }

        Link(
            text = text,
            enabled = !started,
            onClick = remember(scope, action, text, screen, navigator, restartAction) {
                {
                    // Runs off the main thread. started is set on the first click, before the
                    // coroutine starts, and nothing in this function resets it. Each FixAction
                    // instance runs its action at most once.
                    val first = !started
                    started = true
                    if (first) scope.launch(Dispatchers.IO) {
                        val res = try {
                            action()
                        } catch (t: Throwable) {
                            Logger.warn(t, "Fix action: $text failed")
                            false
                        }

                        if (res) {
                            // Go back only while the error screen is current. If the user has
                            // already navigated elsewhere, back() would pop an unrelated screen.
                            if (screen is Screen.GatewayErrorMoreInfo) {
                                navigator.back()
                            }

                            // The restart runs after any navigation. result is written only after
                            // that, so the check icon appears once the restart has been triggered.
                            restartAction()
                        }

                        result = res
                    }
                }
            }
        )
    }
}
