/*
 * Builds the "ui" branch of the options tree: UiOptions holds Hud, and Hud holds three child
 * nodes, each registered in an init block so reading and writing recurse into it. Hud's own
 * visibility lives in YoModel.settings instead of the JSON. Its doReadJson only copies a "visible"
 * key across when one is present, and its doWriteJson writes nothing, so the "hud" object carries
 * only its children's entries. The child nodes keep plain fields that invalidate on change and
 * write defaults selectively.
 */
package yo.lib.mp.model.options

import device.DeviceProfile
import device.Display
import kotlin.jvm.JvmField
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getString
import rs.lib.mp.json.hasKey
import rs.lib.mp.json.putBoolean
import rs.lib.mp.json.putBooleanIfNotDefault
import rs.lib.mp.json.putString
import rs.lib.mp.pixi.DpiScale
import yo.lib.mp.model.YoModel

object UiOptions: OptionsNode("ui") {
    @JvmField
    val hud = Hud

    init {
        addChild(hud)
    }

    object Hud: OptionsNode("hud") {
        const val VISIBLE = true
        var isVisible: Boolean
            get() = YoModel.settings.readBoolean("ui.hud.visible", VISIBLE)
            set(value) {
                // Writes settings and invalidates even when the value is unchanged; during loading
                // the invalidate is ignored through isReading.
                YoModel.settings.writeBoolean("ui.hud.visible", value)
                invalidate()
            }

        /**
         * A plain function beside the property, given a distinct JVM name so it does not clash
         * with the property's generated getter.
         */
        @JvmName("isVisibleNow")
        fun isVisible(): Boolean = isVisible
        @JvmField
        val inspector = Inspector
        @JvmField
        val locationSearchController = LocationSearchController
        @JvmField
        val landscapeOrganizer = LandscapeOrganizer

        init {
            addChild(inspector)
            addChild(locationSearchController)
            addChild(landscapeOrganizer)
        }

        override fun doReadJson(json: JsonObject?) {
            if (json.hasKey("visible")) {
                isVisible = json.getBoolean("visible", VISIBLE)
            }
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {}

        object Inspector: OptionsNode("inspector") {
            private fun isTallPhone(): Boolean {
                val su = DeviceProfile
                if (!su.isPhone) return false
                // Divides a DPI-scaled constant by the profile height, truncating the product to
                // an integer first; a result under 0.45 counts as tall.
                val screenHeightInches = (271 * DpiScale.fromDpi(Display.dpi())).toInt().toFloat() / su.height
                return screenHeightInches < 0.45f
            }

            /**
             * Phones are visible by default only when they pass the tall check; tablets and
             * desktops always are.
             */
            private fun isVisibleByDefault(): Boolean {
                if (isTallPhone()) return true
                val su = DeviceProfile
                if (su.isTablet || su.isDesktop) return true
                return false
            }

            /**
             * The default is computed once when the object is first used, and again on each read
             * as the fallback.
             */
            var isVisible: Boolean = isVisibleByDefault()
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

            var isPageChanged: Boolean = false
                set(value) {
                    invalidateOnChange(field, value)
                    field = value
                }

            override fun doReadJson(json: JsonObject?) {
                isVisible = json.getBoolean("visible", isVisibleByDefault())
                isPageChanged = json.getBoolean("pageChanged", false)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                parent.putBoolean("visible", isVisible)
                // pageChanged is stored only when true; visible is always written, since its
                // default is computed from the device, not a constant.
                parent.putBooleanIfNotDefault("pageChanged", isPageChanged, false)
            }
        }

        object LocationSearchController: OptionsNode("locationSearchController") {
            const val KEYBOARD_VISIBLE = true

            var isKeyboardVisible: Boolean = KEYBOARD_VISIBLE
                set(value) {
                    invalidateOnChange(field, value)
                    field = value
                }

            override fun doReadJson(json: JsonObject?) {
                isKeyboardVisible = json.getBoolean("keyboardVisible", KEYBOARD_VISIBLE)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                parent.putBooleanIfNotDefault("keyboardVisible", isKeyboardVisible, KEYBOARD_VISIBLE)
            }
        }

        object LandscapeOrganizer: OptionsNode("landscapeOrganizer") {

            var lastGeoLocationCityId: String? = null
                set(value) {
                    invalidateOnChange(field, value)
                    field = value
                }

            override fun doReadJson(json: JsonObject?) {
                // The stored key, lastGeoLocationId, differs from the property name; keep both
                // sides in step when renaming.
                lastGeoLocationCityId = json.getString("lastGeoLocationId")
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                parent.putString("lastGeoLocationId", lastGeoLocationCityId)
            }
        }
    }
}
