package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.TrayIconCallback
import com.jetbrains.toolbox.interop.TrayIconMenuAction
import com.jetbrains.toolbox.interop.TrayIconQuitCallback
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import java.awt.TrayIcon as AwtTrayIcon

/** The tray icon's image. */
private const val TRAY_IMAGE = "/toolbox.png"

/**
 * The app's icon in the system tray: a click calls [onToggle] with the click's place, the menu
 * holds [contextMenuActions]. On Windows it is the native icon of the interop library, elsewhere
 * the desktop's tray through AWT; with no tray on the desktop there is no icon.
 */
class TrayIcon(
    private val themeManager: ThemeManager,
    private val statisticsManager: StatisticsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val onToggle: (Point) -> Unit,
    private val onShow: (Point) -> Unit,
    private val onQuit: () -> Unit,
    private val contextMenuActions: List<ContextMenuItem>,
    private val coroutineScope: CoroutineScope,
) {
    private var lastLocation: Point? = null

    // Kept in fields, so that the native library's callbacks are not collected.
    private val quitCallback = TrayIconQuitCallback { onQuit() }
    private val clickCallback = TrayIconCallback { x, y -> click(Point(x, y)) }
    private val menuCallbacks = contextMenuActions.map { item -> TrayIconMenuAction { item.action() } }

    private val nativeIcon: Pointer? = if (OS.isWindows) {
        NativeInteropWin32.INSTANCE.showTrayIcon(quitCallback, clickCallback)?.also { icon ->
            contextMenuActions.forEachIndexed { index, item ->
                NativeInteropWin32.INSTANCE.addTrayMenuItem(icon, WString(item.text), menuCallbacks[index])
            }
        }
    } else {
        null
    }

    private val awtIcon: AwtTrayIcon? = if (!OS.isWindows && SystemTray.isSupported()) createAwtIcon() else null

    private fun createAwtIcon(): AwtTrayIcon? = try {
        val image = javaClass.getResourceAsStream(TRAY_IMAGE)!!.use { ImageIO.read(it) }
        val menu = PopupMenu()
        for (item in contextMenuActions) {
            menu.add(MenuItem(item.text).apply { addActionListener { item.action() } })
        }
        AwtTrayIcon(image, "Toolbox", menu).apply {
            isImageAutoSize = true
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    if (e.button == MouseEvent.BUTTON1) click(Point(e.xOnScreen, e.yOnScreen))
                }
            })
            SystemTray.getSystemTray().add(this)
        }
    } catch (e: Exception) {
        Logger.warn(e) { "The tray icon can't be shown" }
        null
    }

    private fun click(location: Point) {
        lastLocation = location
        coroutineScope.launch {
            statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.SINGLE_CLICK)
        }
        onToggle(location)
    }

    /**
     * Opens the widget at the icon, as a click on it would without closing an open one.
     */
    fun show() = onShow(getLocation())

    fun getTrayIconPtr(): Pointer = nativeIcon ?: Pointer(0)

    /**
     * Where the icon was last clicked; before a click, zero: the place is unknown, so the widget
     * goes to the screen's corner and not to wherever the mouse happens to be.
     */
    fun getLocation(): Point = lastLocation ?: Point.zero

    fun hide() {
        nativeIcon?.let { NativeInteropWin32.INSTANCE.removeTrayIcon(it) }
        awtIcon?.let { SystemTray.getSystemTray().remove(it) }
    }
}
