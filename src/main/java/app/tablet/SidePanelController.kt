package app.tablet

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import scene.CachedLayoutObject
import scene.RsButton
import services.AppServices

/**
 * The side panel of the phone screen, at the start edge: its handle button slides it open and
 * closed (see SlideController), and the screen lays itself out again.
 */
class SidePanelController(private val screen: LandscapeScreen) {
    private val handle = RsButton()
    private val panel = object : CachedLayoutObject() {
        override fun doLayout() {
            handle.validate()
            resize(handle.getWidth(), handle.getHeight(), false)
        }
    }
    private val slider = SlideController(panel)

    private val handleListener = EventListener<Any?> {
        slider.setOpen(!slider.isOpen())
        screen.invalidate()
    }

    init {
        handle.setSkinName("round-button")
        handle.init()
        handle.setIcon(AppServices.getInstance().getUiAtlas().findSubTexture("ic_menu_white_24dp")?.let { Bitmap2(it) })
        handle.onClick.addListener(handleListener)
        panel.addChild(handle)
    }

    fun getPanel(): CachedLayoutObject = panel

    fun getHandle(): RsButton = handle

    fun isOpen(): Boolean = slider.isOpen()

    fun setOpenX(value: Int) = slider.setOpenX(value)

    fun setClosedX(value: Int) = slider.setClosedX(value)

    fun update() = slider.update()

    fun dispose() {
        handle.onClick.removeListener(handleListener)
        slider.dispose()
    }
}
