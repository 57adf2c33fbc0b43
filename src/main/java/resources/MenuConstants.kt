package resources

/** The text view id inside a menu item layout (LayoutConstants.menuItemLayout). */
object MenuConstants {
    @JvmField
    var menuTheme: Int = android.R.id.text1
}
