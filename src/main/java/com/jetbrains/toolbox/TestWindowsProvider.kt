package com.jetbrains.toolbox

import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import fleet.kernel.transactor
import javax.swing.JFrame
import kotlin.coroutines.CoroutineContext
import javax.swing.JLabel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/** Opens plain test windows from the kitchen sink, to check how the desktop places them. */
interface TestWindowsProvider {
    fun showTestWindow()
    fun showTestDialog()
}

class TestWindowsProviderImpl(private val rhizomeContext: CoroutineContext) : TestWindowsProvider {
    override fun showTestWindow() = SwingUtilities.invokeLater {
        JFrame("Test window").apply {
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            add(JLabel("Test window", SwingConstants.CENTER))
            setSize(400, 300)
            setLocationRelativeTo(null)
            isVisible = true
        }
    }

    /** A dialog through the DB: the frontend process, or the embedded worker, draws the kitchen sink's content entity. */
    override fun showTestDialog() {
        rhizomeContext.transactor.changeAsync { FrontendDialogEntity.new(KitchenSinkRhizomeContentEntity.getOrCreate()) }
    }
}
