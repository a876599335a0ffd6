package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Offers to report the exceptions that the collector gathers, or reports them at once when the
 * settings say so; reported or cleared exceptions leave the collector.
 */
class ExceptionReporter(
    private val collector: ExceptionCollector,
    private val submitter: ExceptionSubmitter,
    private val snackbarManager: SnackbarManager,
    private val settings: StateFlow<SelfSettings>,
    coroutineScope: CoroutineScope,
) {
    init {
        coroutineScope.launch {
            collector.exceptions.collectLatest { exceptions ->
                if (exceptions.isEmpty()) return@collectLatest
                val submit = settings.value.advanced.submitExceptionsAutomatically ||
                    snackbarManager.showSnackbar(snackbarManager.exceptionOccurred(exceptions.first().className, exceptions.size)) == SnackbarResult.PrimaryAction
                // The shown ones leave the list either way; newer ones stay for the next round. That
                // change restarts this block, so they are sent apart from it.
                collector.exceptions.update { it - exceptions.toSet() }
                if (!submit) return@collectLatest
                coroutineScope.launch {
                    val submitted = exceptions.count { exception ->
                        try {
                            submitter.submit(exception) != null
                        } catch (e: Exception) {
                            Logger.warn(e, "Cannot submit ${exception.className}")
                            false
                        }
                    }
                    if (submitted > 0) snackbarManager.showSnackbar(snackbarManager.exceptionSubmitted(submitted))
                }
            }
        }
    }
}
