package com.jetbrains.toolbox

import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/** Opens plain test windows from the kitchen sink, to check how the desktop places them. */
interface TestWindowsProvider {
    fun showTestWindow()
    fun showTestDialog()
}

class TestWindowsProviderImpl : TestWindowsProvider {
    override fun showTestWindow() = SwingUtilities.invokeLater {
        JFrame("Test window").apply {
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            add(JLabel("Test window", SwingConstants.CENTER))
            setSize(400, 300)
            setLocationRelativeTo(null)
            isVisible = true
        }
    }

    override fun showTestDialog() = SwingUtilities.invokeLater {
        JDialog(null as JFrame?, "Test dialog", false).apply {
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            add(JLabel("Test dialog", SwingConstants.CENTER))
            setSize(300, 150)
            setLocationRelativeTo(null)
            isVisible = true
        }
    }
}
