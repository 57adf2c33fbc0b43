package resources

import yo.app.R

/** Layouts of the window's simple list dialogs. */
object LayoutConstants {
    @JvmField
    var listLayout: Int = R.layout.surprise_list_layout

    @JvmField
    var menuItemLayout: Int = android.R.layout.simple_list_item_1
}
